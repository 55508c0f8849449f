package ru.valrevia.dengi

import java.time.LocalDate

/** Долг: кто, сумма, описание, дата и дата закрытия (если закрыт). */
data class Dolg(
    val id: Long,
    val kto: String,
    val summa: Long,
    val mne: Boolean,
    val opisanie: String,
    val den: LocalDate,
    val zakryt: LocalDate?,
)
