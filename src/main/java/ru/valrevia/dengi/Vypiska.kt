package ru.valrevia.dengi

import java.time.LocalDate

/** Результат разбора выписки. */
data class Vypiska(
    val istochnik: String,
    val schet: String,
    val stroki: List<VypStroka>,
    val sverka: Boolean?,        // сошёлся ли итог (null = не знаем)
    val sverkaTekst: String,     // строка про сверку
    val dlyaIp: Boolean = false,
    val nachalo: LocalDate? = null,   // период выписки
    val konec: LocalDate? = null,
    val neponyato: List<String> = emptyList(),
    val itogPrihod: Long? = null,    // итоги самого банка
    val itogRashod: Long? = null,
    val den1Balans: Long? = null,    // остаток на начало периода (null = в файле его нет)
    val balans: Long? = null,        // остаток на конец периода
) {
    // поступления и списания по строкам выписки
    val prihod: Long get() = stroki.filter { it.dohod }.sumOf { it.summa }
    val rashod: Long get() = stroki.filter { !it.dohod }.sumOf { it.summa }
}
