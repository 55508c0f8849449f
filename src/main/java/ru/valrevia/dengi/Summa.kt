/*
 * Formats kopeck amounts as ruble text and converts ruble doubles to kopecks.
 */
package ru.valrevia.dengi

import kotlin.math.abs

object Summa {
    /** -123456 -> "−1 234,56 ₽" */
    fun tekst(kop: Long, znak: Boolean = false): String {
        val a = abs(kop)
        val rub = a / 100
        val k = a % 100
        val rubStr = rub.toString().reversed().chunked(3).joinToString("\u202F").reversed()
        val s = if (kop < 0) "−" else if (znak && kop > 0) "+" else ""
        // A zero kopeck part is dropped, so 10000 becomes "100 ₽".
        val dolya = if (k != 0L) ",%02d".format(k) else ""
        return "$s$rubStr$dolya\u00A0₽"
    }

    fun izRubley(rub: Double): Long = Math.round(rub * 100)
}
