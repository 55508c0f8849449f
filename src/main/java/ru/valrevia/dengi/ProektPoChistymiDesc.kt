/*
 * Sorts project-total pairs by chistymi in descending order: compareValues gets b before a, so
 * larger values come first.
 */
package ru.valrevia.dengi

import kotlin.comparisons.compareValues

class ProektPoChistymiDesc<T> : Comparator<Pair<Proekt, ItogProekta>> {
    override fun compare(
        a: Pair<Proekt, ItogProekta>,
        b: Pair<Proekt, ItogProekta>
    ) = compareValues(b.second.chistymi, a.second.chistymi)
}
