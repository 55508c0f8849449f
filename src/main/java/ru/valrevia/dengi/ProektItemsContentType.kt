/*
 * Turns a per-item content-type function into a per-index one by reading items[p1].
 */
package ru.valrevia.dengi

internal fun ProektItemsContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { p1 ->
    contentType(items[p1])
}
