package ru.valrevia.dengi

import java.time.LocalDate

/** Находка: вид, сумма, описание и дата. */
data class Nakhodka(
    val vid: String,
    val summa: Long,
    val opisanie: String,
    val den: LocalDate,
)
