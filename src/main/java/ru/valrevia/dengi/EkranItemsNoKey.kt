/*
 * Key function that ignores its item and always returns null.
 */
package ru.valrevia.dengi

object EkranItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
