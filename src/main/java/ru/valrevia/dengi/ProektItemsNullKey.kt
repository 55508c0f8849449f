package ru.valrevia.dengi

/**
 * Returns null for any item, so every item gets a null key.
 */
internal object ProektItemsNullKey: Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = null
}
