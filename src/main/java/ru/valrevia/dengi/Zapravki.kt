/*
 * Stores refuelling records per project in the zapravki table and summarises them in memory: vse
 * reads a project's rows in date and odometer order, dobavit inserts one, and itog turns such a
 * list into per-fuel totals and a cost per kilometre.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import java.time.LocalDate

object Zapravki {
    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    fun vse(c: Context, proekt: String): List<Zapravka> {
        val list = mutableListOf<Zapravka>()
        // Dates are stored as ISO text, so ordering by den sorts chronologically and
        // LocalDate.parse reads them back.
        db(c).rawQuery(
            "SELECT id, proekt, den, km, toplivo, litry, cena, summa " +
                "FROM zapravki WHERE proekt = ? ORDER BY den, km", arrayOf(proekt)
        ).use { cur ->
            while (cur.moveToNext()) list += Zapravka(
                cur.getLong(0), cur.getString(1), LocalDate.parse(cur.getString(2)),
                cur.getInt(3), cur.getString(4), cur.getDouble(5),
                cur.getLong(6), cur.getLong(7)
            )
        }
        return list
    }

    // opUid сохраняется в колонке op_uid вместе с заправкой
    fun dobavit(c: Context, z: Zapravka, opUid: String): Long {
        // z.id is not written; the row id comes from insert, which returns -1 on failure.
        val cv = ContentValues().apply {
            put("proekt", z.proekt); put("den", z.den.toString()); put("km", z.km)
            put("toplivo", z.toplivo); put("litry", z.litry); put("cena", z.cena)
            put("summa", z.summa); put("op_uid", opUid)
        }
        return db(c).insert("zapravki", null, cv)
    }

    data class Itog(val toplivo: String, val litrov: Double, val srednyayaCena: Long, val summa: Long)

    // Сводка по типу топлива: литры, средняя цена (₽/л) и потрачено ₽
    fun itog(z: List<Zapravka>): Pair<List<Itog>, Long?> {
        val sv = z.groupBy { it.toplivo }.map { (t, list) ->
            val l = list.sumOf { it.litry }
            val ch = list.sumOf { it.summa }
            // Example: 40 litres costing 2200 ₽ give round(55.0) = 55 ₽/l; zero litres give price
            // 0.
            Itog(t, l, if (l > 0) Math.round(ch / l) else 0, ch)
        }
        // Средний расход ₽/км: от первой заливки (с известным пробегом) до последней
        val sorted = z.filter { it.km > 0 }.sortedBy { it.km }
        /**
         * Needs two distinct odometer readings; km 1000, 1500, 2000 with sums 3000, 2000, 2500
         * give 4500 / 1000 = 4, as Long division truncates.
         */
        val rashod = if (sorted.size >= 2 && sorted.last().km > sorted.first().km) {
            val dengi = sorted.drop(1).sumOf { it.summa }   // первая заливка — не за отрезок
            dengi / (sorted.last().km - sorted.first().km)
        } else null
        return sv to rashod
    }
}
