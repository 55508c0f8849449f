package ru.valrevia.dengi

/**
 * Инсайт — то, на что стоит остановить взгляд.
 */
data class Insayt(
    val kod: String,
    val emoji: String,
    val tekst: String,
    val ves: Long,
    val deystvie: String? = null,
    val kategoriya: String? = null,
    val khoroshiy: Boolean = false
)
