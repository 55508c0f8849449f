/*
 * Orders pairs whose first element is a regex MatchResult by the start index of that match in the
 * text.
 */
package ru.valrevia.dengi

import kotlin.Pair
import kotlin.comparisons.compareValues
import kotlin.text.MatchResult

/** Совпадения по позиции начала в тексте. */
class BankiGlavnoeCompareBy<T> : Comparator<T?> {
    /**
     * A match starting at index 3 sorts before one starting at index 10.
     */
    override fun compare(a: T?, b: T?): Int = compareValues(((a as Pair<*, *>).first as MatchResult).range.first, ((b as Pair<*, *>).first as MatchResult).range.first)
}
