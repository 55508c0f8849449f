/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.valrevia.dengi

private object CeliItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
