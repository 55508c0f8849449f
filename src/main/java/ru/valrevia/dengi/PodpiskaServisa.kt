package ru.valrevia.dengi

import java.time.LocalDate

/**
 * Подписка на сервис: сумма, период в днях, даты последнего и следующего списания,
 * дата отмены, источник и признак скрытия.
 */
data class PodpiskaServisa(
    val id: Long = 0,
    val imya: String,
    val klyuch: String,
    val summa: Long,
    val periodDney: Int,
    val posledneye: LocalDate?,
    val sleduyushchee: LocalDate?,
    val otmenena: LocalDate? = null,
    val istochnik: String = "nayden",
    val skryta: Boolean = false,
)
