/*
 * Immutable record of a Long summa, a Boolean flag and six strings; valyuta defaults to "RUB" and
 * ostatok to null when omitted.
 */
package ru.valrevia.dengi

data class Raspoznano(
    val summa: Long,
    val dohod: Boolean,
    val poluchatel: String,
    val karta: String,
    val vid: String,
    val kategoriya: String,
    val bank: String,
    val valyuta: String = "RUB",
    val ostatok: Long? = null,
)
