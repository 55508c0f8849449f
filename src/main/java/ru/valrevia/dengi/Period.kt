package ru.valrevia.dengi

import java.time.LocalDate

/** Промежуток дат: начало и конец. */
data class Period(val nachalo: LocalDate, val konec: LocalDate)
