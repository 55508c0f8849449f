/*
 * Uses the wrapped comparator first and, only on a tie, orders by sozdano ascending.
 */
package ru.valrevia.dengi

class SkrytDubliThenByComparator<T>(private val previous: Comparator<Operaciya>) : Comparator<Operaciya> {

	override fun compare(a: Operaciya, b: Operaciya): Int {
		val c = previous.compare(a, b)
		if (c != 0) return c
		return compareValues(a.sozdano, b.sozdano)
	}
}
