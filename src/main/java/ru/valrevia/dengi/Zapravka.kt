/*
 * Immutable record of one refuelling in a project: date, odometer, fuel, litres, price, total.
 */
package ru.valrevia.dengi

import java.time.LocalDate

data class Zapravka(
    val id: Long,
    val proekt: String,
    val den: LocalDate,
    val km: Int,
    val toplivo: String,
    val litry: Double,
    val cena: Long,          // ₽/л
    val summa: Long,         // ₽
)
