package ru.valrevia.dengi

import java.time.LocalDate

/**
 * Копилка: копится на цель [cel], накоплено [nakopleno].
 */
data class Kopilka(
    val id: Long = 0,
    val imya: String,
    val cel: Long,
    val nakopleno: Long,
    val srok: LocalDate?,
    val emoji: String = "🐷",
)
