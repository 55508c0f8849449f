package ru.valrevia.dengi

import java.time.LocalDate

// «Обязательства» — задолженность (к кому должен) и дебиторка (кто должен мне).
data class Obyazatelstvo(
    val id: Long,
    val imya: String,            // кредитор / дебитор
    val tip: String,             // тип обязательства
    val summa: Long,             // тело долга
    val procent: Double,         // процентная ставка
    val neustoyka: Double,       // неустойка за просрочку
    val prosrochkaS: LocalDate?, // с какой даты пошла просрочка (null = нет просрочки)
    val platezhMes: Long,        // обязательный ежемесячный платёж
    val stadiya: String,         // стадия взыскания
    val priznanie: LocalDate?,
    val prikazPoluchen: LocalDate?,
    val nomerIp: String,         // № исполнительного производства
    val primechanie: String,
    val denPlatezha: Int = 0     // день месяца платежа, 0 = не задан
)
