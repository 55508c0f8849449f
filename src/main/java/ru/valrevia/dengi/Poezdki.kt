/*
 * Keeps trips with shared expenses in two database tables, poezdki and poezdka_traty, and storing
 * participant lists as JSON array text in a single column. Each write calls Izmeneniya.otmetit()
 * after touching the database. balansy turns a trip's expenses into a net amount per person.
 * perevody turns those amounts into payments from debtors to creditors. tekstItoga chains the two
 * and formats the result as shareable text.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import org.json.JSONArray
import java.time.LocalDate

/** Разовые поездки с учётом общих трат: каждая с участниками, тратами и итогом. */

object Poezdki {

    /**
     * Reads also use the writable handle, so every method here opens the database the same way.
     */
    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    fun vse(c: Context): List<Poezdka> = db(c).rawQuery(
        "SELECT id, imya, uchastniki, zakryta FROM poezdki ORDER BY id DESC", null
    ).use { kur ->
        buildList {
            while (kur.moveToNext()) {
                // Column 2 holds the JSON array text written by sozdat, and it is expanded back
                // into a list of names.
                val uchastniki = JSONArray(kur.getString(2))
                add(Poezdka(
                    id = kur.getLong(0), imya = kur.getString(1),
                    uchastniki = List(uchastniki.length()) { uchastniki.getString(it) },
                    zakryta = kur.getInt(3) == 1
                ))
            }
        }
    }

    fun sozdat(c: Context, imya: String, uchastniki: List<String>): Long {
        val bd = db(c)
        val znach = ContentValues().apply {
            put("imya", imya); put("uchastniki", JSONArray(uchastniki).toString())
            // LocalDate.toString gives an ISO date such as 2024-05-01, stored as text.
            put("sozdana", LocalDate.now().toString())
        }
        // insert returns the new row id, or -1 if the insert fails; otmetit runs in both cases.
        return bd.insert("poezdki", null, znach).also { Izmeneniya.otmetit() }
    }

    fun traty(c: Context, id: Long): List<TrataPoezdki> = db(c).rawQuery(
        "SELECT id, kto, summa, opisanie, za_kogo FROM poezdka_traty WHERE poezdka = ? ORDER BY id",
        arrayOf(id.toString())
    ).use { kur ->
        buildList {
            while (kur.moveToNext()) {
                // za_kogo is the JSON list of people sharing this expense, and it may be empty.
                val zk = JSONArray(kur.getString(4))
                add(TrataPoezdki(
                    id = kur.getLong(0), kto = kur.getString(1), summa = kur.getLong(2),
                    opisanie = kur.getString(3),
                    zaKogo = List(zk.length()) { zk.getString(it) }
                ))
            }
        }
    }

    fun dobavitTratu(c: Context, poezdka: Long, kto: String, summa: Long, opisanie: String,
                     zaKogo: List<String>) {
        db(c).insert("poezdka_traty", null, ContentValues().apply {
            put("poezdka", poezdka); put("kto", kto); put("summa", summa); put("opisanie", opisanie)
            put("za_kogo", JSONArray(zaKogo).toString())
        })
        Izmeneniya.otmetit()
    }

    fun zakryt(c: Context, id: Long) {
        db(c).execSQL("UPDATE poezdki SET zakryta = 1 WHERE id = ?", arrayOf(id)); Izmeneniya.otmetit()
    }

    fun udalitTratu(c: Context, id: Long) {
        db(c).delete("poezdka_traty", "id = ?", arrayOf(id.toString())); Izmeneniya.otmetit()
    }

    /** Чистый баланс по участникам: + ему должны, − должен он; остаток от деления — первым по порядку. */
    fun balansy(uchastniki: List<String>, traty: List<TrataPoezdki>): Map<String, Long> {
        val b = uchastniki.associateWith { 0L }.toMutableMap()
        for (t in traty) {
            // An empty za_kogo means the expense is split among all trip participants; na must be
            // non-empty because its size is the divisor below.
            val na = t.zaKogo.ifEmpty { uchastniki }
            // The payer is credited the full sum, and gets an entry even if they are not in
            // uchastniki.
            b[t.kto] = (b[t.kto] ?: 0L) + t.summa
            val dolya = t.summa / na.size
            // Example: 100 split among 3 gives dolya 33 and ost 1, so the first name in na is
            // charged 34 and the others 33, which adds back up to 100.
            var ost = t.summa - dolya * na.size
            for (im in na) b[im] = (b[im] ?: 0L) - dolya - if (ost > 0) { ost--; 1 } else 0
        }
        return b
    }

    fun perevody(balansy: Map<String, Long>): List<Triple<String, String, Long>> {
        // Debts are made positive so both lists hold amounts still to settle; people at zero
        // appear in neither list.
        val dolzhniki = balansy.filter { it.value < 0 }.map { it.key to -it.value }.toMutableList()
        val kreditory = balansy.filter { it.value > 0 }.map { it.key to it.value }.toMutableList()
        val res = mutableListOf<Triple<String, String, Long>>()
        while (dolzhniki.isNotEmpty() && kreditory.isNotEmpty()) {
            // Each round re-sorts so the largest remaining debtor pays the largest remaining
            // creditor.
            if (dolzhniki.size > 1) dolzhniki.sortByDescending { it.second }
            if (kreditory.size > 1) kreditory.sortByDescending { it.second }
            val (dImya, dSum) = dolzhniki[0]; val (kImya, kSum) = kreditory[0]
            // Example: A −50, B +30, C +20 gives A→B 30, then A→C 20; each round empties at least
            // one entry, so the loop ends.
            val s = minOf(dSum, kSum)
            if (s > 0) res += Triple(dImya, kImya, s)
            if (dSum - s == 0L) dolzhniki.removeAt(0) else dolzhniki[0] = dImya to (dSum - s)
            if (kSum - s == 0L) kreditory.removeAt(0) else kreditory[0] = kImya to (kSum - s)
        }
        return res
    }

    /** Итог «кто кому сколько» текстом. */
    fun tekstItoga(p: Poezdka, traty: List<TrataPoezdki>): String {
        val perevody = perevody(balansy(p.uchastniki, traty))
        // The total counts every expense, including ones shared by only some people.
        val vsego = traty.sumOf { it.summa }
        val itogi = if (perevody.isEmpty()) "Все в расчёте 👍"
        else perevody.joinToString("\n") { (kto, komu, sum) -> "$kto → $komu: ${Summa.tekst(sum)}" }
        return "«${p.imya}»: всего ${Summa.tekst(vsego)}.\n$itogi\n\n" +
            "Посчитано в «Деньгах» — учёт расходов голосом: https://app.example/"
    }
}
