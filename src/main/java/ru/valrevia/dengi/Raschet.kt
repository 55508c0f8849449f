/*
 * Immutable value record of a Period, an Int day count, Long amounts and a Svetofor; plan, mozhno,
 * ostatok and prognoz may be null.
 */
package ru.valrevia.dengi

data class Raschet(
    val period: Period,
    val dneyOstalos: Int,
    val plan: Long?,
    val dohody: Long,
    val potracheno: Long,
    val potrachenoSegodnya: Long,
    val mozhno: Long?,
    val ostatok: Long?,
    val prognoz: Long?,
    val svetofor: Svetofor,
    val bezZarplaty: Boolean = false,
)
