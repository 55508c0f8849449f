package ru.valrevia.dengi

import java.time.YearMonth

// Сезонный отчёт по одному объекту за месяц.
// % загрузки — Double
data class SezonStroka(
    val mesyac: YearMonth,
    val obyekt: String,
    val dohod: Long,

    val rashod: Long,
    val komissiya: Long,
    val pribyl: Long,
    val zagruzka: Double,
    val adr: Long,            // средняя цена за ночь
    val broney: Int,          //  кол-во бронирований
)
