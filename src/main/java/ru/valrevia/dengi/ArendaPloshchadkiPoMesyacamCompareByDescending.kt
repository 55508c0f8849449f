/*
 * Orders Arenda.Ploshchadka items by mesyac, largest first, by swapping the arguments to
 * compareValues.
 */
package ru.valrevia.dengi

import kotlin.comparisons.compareValues

/** Площадки по убыванию месяца. */
class ArendaPloshchadkiPoMesyacamCompareByDescending<T> : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = compareValues((b as Arenda.Ploshchadka).mesyac, (a as Arenda.Ploshchadka).mesyac)
}
