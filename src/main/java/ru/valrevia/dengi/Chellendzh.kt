/*
 * Immutable record of one challenge, with its kind, start date, optional end date and parameter.
 */
package ru.valrevia.dengi

import java.time.LocalDate

/**
 * id defaults to 0 and aktiven to true, so callers may omit both.
 */
data class Chellendzh(
    val id: Long = 0,
    val vid: String,
    val nachalo: LocalDate,
    val konec: LocalDate?, // null — без окончания
    val parametr: String,
    val kopilka: Long?,
    val aktiven: Boolean = true,
)
