/*
 * Uses the wrapped comparator first; on a tie, operations with a non-empty proekt come first.
 */
package ru.valrevia.dengi

class SkrytDubliThenByDescComparator<T>(private val previous: Comparator<Operaciya>) : Comparator<Operaciya> {

	override fun compare(a: Operaciya, b: Operaciya): Int {
		val c = previous.compare(a, b)
		if (c != 0) return c
		return compareValues(b.proekt.isNotEmpty(), a.proekt.isNotEmpty())
	}
}
