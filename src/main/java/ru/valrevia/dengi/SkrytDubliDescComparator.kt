/*
 * Sorts operations whose sostoyanie is not "skryto" first, hidden ones after.
 */
package ru.valrevia.dengi

class SkrytDubliDescComparator<T> : Comparator<Operaciya> {

	override fun compare(a: Operaciya, b: Operaciya) =
		compareValues(
			b.sostoyanie != "skryto",
			a.sostoyanie != "skryto",
		)
}
