package ru.valrevia.dengi

internal class ProektItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : Function1<Int, Any?>{
    /**
     * Turns a list index into that item's content type, which may be null.
     */
    override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
