/*
 * Adds plus to n as a function object; Int overflow wraps silently.
 */
package ru.valrevia.dengi

internal object TbankSpravkaNPlus : (Int, Int) -> Int {
	override fun invoke(n: Int, plus: Int) = n + plus
}
