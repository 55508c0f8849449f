/*
 * A key function that returns null for any input.
 */
package ru.valrevia.dengi

object NullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
