package ru.valrevia.dengi

import java.time.LocalDate

/**
 * Бронь: объект, даты заезда и выезда, сумма и площадка.
 */
data class Bron(
    val id: Long,
    val obyekt: String,
    val zaezd: LocalDate,
    val vyezd: LocalDate,
    val summa: Long,
    val ploshchadka: String,
    val oplataUid: String = "",
    val klyuch: String = "",
    val komissiya: Long = 0,
    val rcKv: String = ""
)
