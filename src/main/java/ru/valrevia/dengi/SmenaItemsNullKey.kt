package ru.valrevia.dengi

/**
 * Returns null for any shift item it receives.
 */
internal object SmenaItemsNullKey: Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = null
}
