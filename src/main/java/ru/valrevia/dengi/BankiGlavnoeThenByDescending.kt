/*
 * Breaks ties left by a previous comparator by putting the pair with the longer MatchResult first.
 */
package ru.valrevia.dengi

import kotlin.Pair
import kotlin.comparisons.compareValues
import kotlin.text.MatchResult

/** При равной позиции — более длинное совпадение раньше. */
class BankiGlavnoeThenByDescending<T>(private val previous: Comparator<T?>) : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val previousCompare = previous.compare(a, b)
        // The arguments are swapped to get descending length, so with lengths 5 and 3 the
        // 5-character match sorts first.
        return if (previousCompare != 0) previousCompare else compareValues(((b as Pair<*, *>).first as MatchResult).value.length, ((a as Pair<*, *>).first as MatchResult).value.length)
    }
}
