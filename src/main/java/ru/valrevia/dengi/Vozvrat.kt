/*
 * Immutable data class whose generated equality and copy cover all eight fields.
 */
package ru.valrevia.dengi

import java.time.LocalDate

data class Vozvrat(
    val id: Long,
    val summa: Long,
    val poluchatel: String,
    val bank: String,
    val den: LocalDate,
    val status: String,
    val napomnili: Boolean,
    val dvoynoe: Boolean,
)
