package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate

/** Вычет НДФЛ 13% на лечение/обучение/спорт. */
object Vychet {

    /**
     * Amounts are in hundredths of a unit, as the CSV export formats summa, so this cap means
     * 150000.00.
     */
    const val LIMIT_SOC = 15_000_000L
    const val LIMIT_DETI = 11_000_000L
    const val STAVKA = 13

    data class Raschet(
        val lechenie: Long,
        val obuchenie: Long,
        val sport: Long,
        val baza: Long,
        val vernut: Long,
        val traty: List<Operaciya>,
    )

    /** Считает вычет по списку операций. */
    fun poschitat(ops: List<Operaciya>): Raschet {
        val traty = ops.filter {
            !it.dohod && it.kategoriya in setOf("Здоровье", "Образование", "Спорт")
        }
        val lech = traty.filter { it.kategoriya == "Здоровье" }.sumOf { it.summa }
        val obuch = traty.filter { it.kategoriya == "Образование" }.sumOf { it.summa }
        val sport = traty.filter { it.kategoriya == "Спорт" }.sumOf { it.summa }
        /**
         * One cap covers all three categories together: 10 000 000 for health plus 8 000 000 for
         * education gives a base of 15 000 000.
         */
        val bazaObshaya = minOf(lech + obuch + sport, LIMIT_SOC)
        /**
         * Integer division truncates the remainder, so a base of 15 000 000 yields vernut 1 950
         * 000.
         */
        return Raschet(lech, obuch, sport, bazaObshaya, bazaObshaya * STAVKA / 100, traty)
    }

    /**
     * The default year is read from the device clock at each call.
     */
    fun zaGod(c: Context, god: Int = LocalDate.now().year): Raschet {
        val baza = Baza.poluchit(c)
        return poschitat(baza.zaDni(LocalDate.of(god, 1, 1), LocalDate.of(god, 12, 31)))
    }
}
