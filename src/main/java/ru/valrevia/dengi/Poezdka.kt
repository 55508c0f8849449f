package ru.valrevia.dengi

/** Поездка со своими участниками. */
data class Poezdka(
    val id: Long,
    val imya: String,
    val uchastniki: List<String>,
    val zakryta: Boolean,
)
