/*
 * Immutable value for one card: only nomer and imya must be given, and ostatok stays null, not
 * zero, when no balance is set.
 */
package ru.valrevia.dengi

data class Karta(
    val nomer: String,
    val imya: String,
    val koshelek: String = "",
    val rol: String = "",
    val proekt: String = "",
    val bank: String = "",
    val vid: String = "",
    val ostatok: Long? = null,
    val ostatokKogda: Long = 0L,
    val ostatokIstochnik: String = "",
    val lim: Long = 0L,
    val vItogo: Boolean = true,
    val raznica: Long = 0L,
)
