/*
 * Orders Bron items by zaezd, earliest first, using compareValues.
 */
package ru.valrevia.dengi

import kotlin.comparisons.compareValues

/** Брони по дате заезда. */
class ArendaSveritSortedBy<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((a as Bron).zaezd, (b as Bron).zaezd)
}
