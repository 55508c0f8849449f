/*
 * Puts Operaciya with a larger den first, for example 5 before 3.
 */
package ru.valrevia.dengi

import kotlin.comparisons.compareValues

class OperaciyaDenDescending<T> : Comparator<Operaciya> {
    override fun compare(a: Operaciya, b: Operaciya): Int = compareValues(b.den, a.den)
}
