/*
 * Breaks ties left by a previous comparator by comparing Arenda.Ploshchadka imya in ascending
 * order.
 */
package ru.valrevia.dengi

import kotlin.comparisons.compareValues

/** При равенстве по предыдущему порядку — по имени площадки. */
class ArendaPloshchadkiPoMesyacamThenBy<T>(private val previous: Comparator<T?>) : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int {
        val previousCompare = previous.compare(a, b)
        // The previous result is kept unless it is 0, so imya decides only between items the
        // previous comparator treats as equal.
        return if (previousCompare != 0) previousCompare else compareValues((a as Arenda.Ploshchadka).imya, (b as Arenda.Ploshchadka).imya)
    }
}
