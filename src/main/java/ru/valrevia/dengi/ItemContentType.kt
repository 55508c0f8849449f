/*
 * Turns a per-item contentType function into one keyed by list index.
 */
package ru.valrevia.dengi

class ItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
