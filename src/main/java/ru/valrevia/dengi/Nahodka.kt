package ru.valrevia.dengi

import java.time.LocalDate

/** Находка: сумма с отправителем, темой, датой, файлами и текстом, привязанная к проекту. */
data class Nahodka(
    val id: Long, val msg: String, val vid: String, val ot: String, val tema: String,
    val den: LocalDate, val summa: Long, val fayly: List<String>, val tekst: String,
    val proekt: String,
)
