package ru.valrevia.dengi

import ru.valrevia.dengi.NalogiChisla as N

/** УСН-6 против УСН-15. Порог документов, выше которого выгоднее 15. */
object NalogVybor {
    data class Sravnenie(val usn6: Long, val usn15: Long) {
        /**
         * This is positive when USN-15 is cheaper: usn6 500 and usn15 400 give 100.
         */
        val vygodnee15 get() = usn6 - usn15
    }

    fun sravnit(dohod: Long, rashodyDok: Long): Sravnenie {
        val sverhPoroga = (dohod - N.VZNOSY_1PROC_POROG).coerceAtLeast(0)
        // Contributions are the fixed part plus 1% of income above the threshold, capped. Income
        // 100_000_000 gives 5_739_000 + 700_000 = 6_439_000.
        val fiks = N.VZNOSY_FIKS_2026 + minOf(sverhPoroga / 100, N.VZNOSY_1PROC_MAX)
        // Tax is reduced by contributions but not below zero, so usn6 is max(6% tax,
        // contributions). For example, 6_000_000 against 6_439_000 gives 6_439_000.
        val usn6 = (dohod * N.USN6 / 100 - fiks).coerceAtLeast(0) + fiks
        val osn = dohod - rashodyDok
        val sverhPoroga15 = (osn - N.VZNOSY_1PROC_POROG).coerceAtLeast(0)
        val fiks15 = N.VZNOSY_FIKS_2026 + minOf(sverhPoroga15 / 100, N.VZNOSY_1PROC_MAX)
        // Налог 15% с базы, но не меньше минимального 1% с дохода, плюс взносы
        val usn15 = maxOf((osn - fiks15).coerceAtLeast(0) * N.USN15 / 100, dohod / 100) + fiks15
        return Sravnenie(usn6, usn15)
    }

    /** Доля расходов [rashody] от 0 до 1, выше которой УСН-15 лучше при данном доходе. null, если порога нет. */
    fun porogDokumentov(dohod: Long, rashody: Long): Double? {
        if (rashody <= 0 || sravnit(dohod, rashody).vygodnee15 <= 0) return null
        var nizToch = 0.0; var visToch = 1.0
        // This bisects the expense share and assumes the gain grows with it. Thirty halvings
        // narrow it to about 1e-9, and the upper bound returned lies where USN-15 wins.
        repeat(30) {
            val t = (nizToch + visToch) / 2
            if (sravnit(dohod, (rashody * t).toLong()).vygodnee15 > 0) visToch = t else nizToch = t
        }
        return visToch
    }

    data class Agent(
        val vySeychas: Long, val vyAgent: Long,
        val sobstvSeychas: Long, val sobstvAgent: Long, val procentRavno: Double
    )

    /**
     * Агентская схема: выручка [v], вознаграждение агента [procent]% от неё. Сравнение «было / стало»
     * для вас и для собственника.
     *
     * [rashodyNaSobstvennike]: несёт ли расходы [rashody] собственник в агентской схеме.
     *
     * [stavkaSobstv]: ставка налога собственника в процентах.
     * [procentRavno] — процент вознаграждения, при котором «с агентом» вам не хуже, чем сейчас.
     */
    fun agent(
        v: Long, arenda: Long, rashody: Long, procent: Double,
        rashodyNaSobstvennike: Boolean, stavkaSobstv: Double
    ): Agent {
        val nalog = v * N.USN6 / 100
        val vySeychas = v - arenda - rashody - nalog
        val voznagrazhdenie = Math.round(v * procent / 100)
        // Расходы вычитаются из вознаграждения, если их не несёт собственник; налог — с вознаграждения.
        val chistyyPosred = voznagrazhdenie - (if (rashodyNaSobstvennike) 0L else rashody)
        val vyAgent = chistyyPosred - N.USN6 * voznagrazhdenie / 100
        val sobstvSeychas = arenda - Math.round(arenda * stavkaSobstv / 100)
        val sobstvAgent =
            v - voznagrazhdenie - (if (rashodyNaSobstvennike) rashody else 0L) - Math.round(v * stavkaSobstv / 100)
        val procentRavno =
            if (v > 0) (vySeychas + (if (rashodyNaSobstvennike) 0L else rashody)) * 100.0 / (v * 0.94) else 0.0
        return Agent(vySeychas, vyAgent, sobstvSeychas, sobstvAgent, procentRavno)
    }
}
