/*
 * Holds one operation; only the description opis can change after creation.
 */
package ru.valrevia.dengi

import java.time.LocalDate

data class SberOperation(val den: LocalDate,
	val vremya: String,
	val kat: String,
	val summa: Long,
	val dohod: Boolean,
	val ostatok: Long,
	var opis: String) {

	/**
	 * Prefix is Op, not the class name.
	 */
	override fun toString() =
		"Op(den=$den, vremya=$vremya, kat=$kat, summa=$summa, dohod=$dohod, ostatok=$ostatok, opis=$opis)"
}
