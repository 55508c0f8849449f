package ru.valrevia.dengi

// Слова операции, разложенные по пяти колонкам.
class TbankStatementOp(val schet: String) {

	/**
	 * Always five lists, for column indexes 0 to 4, each starting empty.
	 */
	val kol: MutableList<MutableList<Vypiski.Slovo>> = MutableList(5) { mutableListOf() }
}
