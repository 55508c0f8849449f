package ru.valrevia.dengi

import java.time.LocalDate

// Штраф.
data class Shtraf(
    val id: Long,
    val summa: Long,
    val opisanie: String,
    val den: LocalDate,
    val skidkaDo: LocalDate?,  // до этой даты действует скидка
    val status: String,
)
