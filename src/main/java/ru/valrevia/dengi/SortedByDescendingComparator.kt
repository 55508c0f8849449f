/*
 * Comparator that orders Vypiski.Reshenie elements by s.den, largest first.
 */
package ru.valrevia.dengi

internal class SortedByDescendingComparator<T>: Comparator<T> {

    override fun compare(a: T?, b: T?): Int {
        // Passing b before a reverses the order, so null den values sort last.
        return compareValues((b as Vypiski.Reshenie)!!.s!!.den as Comparable<*>?, (a as Vypiski.Reshenie)!!.s!!.den as Comparable<*>?)
    }
}
