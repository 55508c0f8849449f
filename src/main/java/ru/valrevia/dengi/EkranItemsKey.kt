/*
 * Maps an index to key applied to the list element at that index.
 */
package ru.valrevia.dengi

class EkranItemsKey(
    private val key: (Any?) -> Any?, private val list: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(list[i])
}
