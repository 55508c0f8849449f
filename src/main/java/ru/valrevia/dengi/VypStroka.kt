package ru.valrevia.dengi

import java.time.LocalDate

/** Одна строка выписки. */
data class VypStroka(
    val den: LocalDate,
    val vremya: String?,
    val summa: Long,
    val dohod: Boolean,
    val opisanie: String,
    val kategoriyaBanka: String = "",   // категория, которую выставил сам банк
    val svoy: Boolean = false,
    val klyuch: String = "",
)
