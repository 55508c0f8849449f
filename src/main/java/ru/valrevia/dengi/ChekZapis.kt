package ru.valrevia.dengi

import java.time.LocalDate

// сохранённая запись о фискальном чеке
data class ChekZapis(
    val id: Long,
    val opUid: String,
    val den: LocalDate,
    val vremya: String?,   // ЧЧ:ММ или null
    val summa: Long,       // сумма в копейках
    val istochnik: String,
    val magazin: String,
    val tekst: String,
    val fayl: String,
    val fn: String,
    val fd: String,
    val fp: String,
)
