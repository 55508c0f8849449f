/*
 * Turns a per-item contentType function into an index-based one through items[index].
 */
package ru.valrevia.dengi

fun EkranRiskovItemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index: Int ->
    run {
    contentType(items[index])
    }
}
