/*
 * Turns a per-item key function into a per-index one, so p1 must index items.
 */
package ru.valrevia.dengi

internal fun ProektItemsKey(
    key: (Any?) -> Any,
    items: List<Any?>
): (Int) -> Any = { p1 ->
    key(items[p1])
}
