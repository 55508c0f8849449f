/*
 * Turns a per-item key function into an index-based one through items[index].
 */
package ru.valrevia.dengi

fun EkranRiskovItemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index: Int ->
    run {
    key(items[index])
    }
}
