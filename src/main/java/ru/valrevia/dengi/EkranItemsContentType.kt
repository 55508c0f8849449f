/*
 * Maps an index to contentType of the list element at that index.
 */
package ru.valrevia.dengi

class EkranItemsContentType(
    private val contentType: (Any?) -> Any?, private val list: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(list[i])
}
