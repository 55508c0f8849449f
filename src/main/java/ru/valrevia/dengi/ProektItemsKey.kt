package ru.valrevia.dengi

internal class ProektItemsKey(
    val key: (Any?) -> Any,
    val items: List<Any?>
) :Function1<Int, Any>{
    /**
     * Turns a list index into that item's key; p1 must be in range.
     */
    override operator fun invoke(p1: Int): Any = key(items[p1])
}
