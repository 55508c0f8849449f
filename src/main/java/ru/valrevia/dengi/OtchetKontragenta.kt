package ru.valrevia.dengi

/** Отчёт по контрагенту. */
data class OtchetKontragenta(
    val id: Long,
    val kontragent: String,
    val imya: String,
    val fayl: String,
    val sozdano: Long,
)
