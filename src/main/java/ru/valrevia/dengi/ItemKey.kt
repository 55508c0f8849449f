/*
 * Gives each list index the key of its item.
 */
package ru.valrevia.dengi

class ItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
