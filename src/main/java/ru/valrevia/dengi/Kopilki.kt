/*
 * Keeps savings jars in the kopilki table. Create, list, update and delete go straight to SQLite,
 * while polozhit changes the saved amount and signals Izmeneniya. vMesyac derives a monthly target
 * without touching the database. komanda parses a spoken phrase, picks a jar from vse and calls
 * polozhit. It then builds its reply from the jar as it was read before the update.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Копилки: отдельные накопления с целью, сроком и планом (сколько надо откладывать в месяц).
 *  Таблица kopilki в Baza. */
object Kopilki {

    private fun db(c: Context): SQLiteDatabase = Baza.poluchit(c).writableDatabase

    /**
     * Rows come back in creation order, because sozdano is set once in dobavit and izmenit never
     * rewrites it. srok is stored as ISO text, and a null column stays a null date.
     */
    fun vse(c: Context): List<Kopilka> =
        db(c).rawQuery("SELECT id, imya, cel, nakopleno, srok, emoji FROM kopilki ORDER BY sozdano", null).use { q ->
            generateSequence { if (q.moveToNext()) q else null }.map {
                Kopilka(it.getLong(0), it.getString(1), it.getLong(2), it.getLong(3),
                    it.getString(4)?.let(LocalDate::parse), it.getString(5))
            }.toList()
        }

    fun dobavit(c: Context, imya: String, cel: Long, srok: LocalDate?, emoji: String = "🐷"): Long =
        db(c).insert("kopilki", null, ContentValues().apply {
            put("imya", imya); put("cel", cel); put("nakopleno", 0)
            put("srok", srok?.toString()); put("emoji", emoji)
            put("sozdano", System.currentTimeMillis())
        })

    fun izmenit(c: Context, k: Kopilka) {
        db(c).update("kopilki", ContentValues().apply {
            put("imya", k.imya); put("cel", k.cel); put("nakopleno", k.nakopleno)
            put("srok", k.srok?.toString()); put("emoji", k.emoji)
        }, "id = ?", arrayOf(k.id.toString()))
    }

    fun udalit(c: Context, id: Long) {
        db(c).delete("kopilki", "id = ?", arrayOf(id.toString()))
    }

    /** Изменить накопленное на kop копеек (минус — снять); ниже нуля не уходит. */
    fun polozhit(c: Context, id: Long, kop: Long) {
        // The clamp is done in SQL, so a withdrawal larger than the balance leaves zero: 3000
        // saved plus -5000 gives 0, with all amounts in kopecks.
        db(c).execSQL("UPDATE kopilki SET nakopleno = MAX(0, nakopleno + ?) WHERE id = ?",
            arrayOf<Any>(kop, id))
        Izmeneniya.otmetit()
    }

    /** Нужно в месяц, чтобы успеть к сроку. null — нет цели или срока либо уже накоплено. */
    fun vMesyac(k: Kopilka, seg: LocalDate): Long? {
        if (k.cel <= 0 || k.srok == null || k.nakopleno >= k.cel) return null
        // Months are days divided by 30.44, and a divisor below one is raised to one. So a
        // deadline 15 days away, or one already past, asks for the whole remainder at once.
        val mes = ChronoUnit.DAYS.between(seg, k.srok) / 30.44
        return Math.round((k.cel - k.nakopleno) / mes.coerceAtLeast(1.0))
    }

    /** Голосовая «… в копилку Отпуск 5000» → отложить, «сними/возьми/забери …» → снять.
     *  null — не про копилку. */
    fun komanda(c: Context, tekst: String): String? {
        val s = Chisla.dengi(Chisla.vCifry(tekst.lowercase().replace('ё', 'е')))
        val vzyat = Regex("^(сними|возьми|забери)\\s").containsMatchIn(s)
        val polozhit = Regex("^(в копилку|отложи|положи|копилка)\\s").containsMatchIn(s)
        if (!vzyat && !polozhit) return null
        // The first run of digits is taken as the amount in rubles: «отложи 5000» gives 500000
        // kopecks.
        val sumMatch = Regex("(\\d+)").find(s) ?: return "Сколько положить? Скажите, например: «в копилку отпуск 5000»."
        val rub = sumMatch.groupValues[1].toLong() * 100
        // имя копилки — по первым буквам оставшихся слов
        val vse = vse(c)
        val bezChisel = s.replace(Regex("\\d+|рубл\\S*|копилк\\S*|отложи|положи|сними|возьми|забери|в |на |из "), " ")
            .split(Regex("\\s+")).filter { it.length >= 3 }
        // A jar matches when its lowercased name starts with the first four letters of any
        // leftover word, so «отпуске» finds «Отпуск». When exactly one jar exists, it is used even
        // without a name match.
        val k = vse.firstOrNull { kop -> bezChisel.any { w -> kop.imya.lowercase().startsWith(w.take(4)) } }
            ?: vse.singleOrNull()
        if (k == null) return if (vse.isEmpty()) "Копилок пока нет — заведите во вкладке «Цели»."
            else "В какую копилку? Есть: ${vse.joinToString(", ") { it.imya }}."
        polozhit(c, k.id, if (vzyat) -rub else rub)
        // The new balance is computed from the list read earlier and clamped like the SQL update,
        // so taking 5000 from 3000 reports 0.
        val nakopleno = k.nakopleno + if (vzyat) -rub else rub
        return (if (vzyat) "Сняла из «${k.imya}» ${summaSlovami(rub)}." else "Положила в «${k.imya}» ${summaSlovami(rub)}.") +
                " Теперь там ${summaSlovami(nakopleno.coerceAtLeast(0))}" +
                (if (k.cel > 0) " из ${summaSlovami(k.cel)}." else ".")
    }
}
