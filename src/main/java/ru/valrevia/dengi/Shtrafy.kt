/*
 * Turns fine notices from SMS or push text into rows of the shtrafy table, keeps their status and
 * sends discount reminders. izSoobshcheniya parses the text with razobrat, inserts a row with
 * CONFLICT_IGNORE under a key built from amount and discount date, and notifies while that date is
 * not past; dobavit adds a manual row instead. vse reads the rows with status 'novyy', which
 * napomnit and sverit work from, while oplachen and skryt move rows out of that status. Every
 * method that writes calls Izmeneniya.otmetit afterwards.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Штрафы из СМС и пушей. Храним сумму и срок скидки и напоминаем, пока скидка не закончилась.
 */
object Shtrafy {
    const val SKIDKA_DNEY = 30L   // срок скидки в днях от даты постановления
    const val DOLYA_SO_SKIDKOY = 75   // сколько процентов суммы платится со скидкой

    val GOSUSLUGI = setOf("ru.rostel", "ru.gosuslugi.pos", "ru.gosuslugi.mobile")

    /**
     * Amounts are in kopecks and integer division truncates, e.g. 50001 × 75 / 100 = 37500.
     */
    fun soSkidkoy(summa: Long) = summa * DOLYA_SO_SKIDKOY / 100

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    private val DATA = Regex("""(\d{1,2})\.(\d{1,2})\.(\d{2,4})""")

    /** Разобрать текст штрафа → (сумма, срок скидки, короткое описание) или null. */
    fun razobrat(tekst: String, zagolovok: String, seg: LocalDate = LocalDate.now()):
            Triple<Long, LocalDate?, String>? {
        // Header and body are joined, so a keyword in either one counts.
        val t = Banki.normalizovat("$zagolovok. $tekst")
        if (!Regex("(?iu)штраф").containsMatchIn(t)) return null
        // Только новые начисления: сообщения об оплате пропускаем, если в них нет нового штрафа.
        if (Regex("(?iu)оплачен|погашен|квитанция об оплате").containsMatchIn(t) &&
            !Regex("(?iu)новый штраф|не оплачен").containsMatchIn(t)) return null

        // Сумма — крупнейшая сумма в рублях в тексте, в копейках.
        val суммы = Regex("""(\d{1,3}(?:[ ]\d{3})+|\d+)(?:[.,](\d{2}))?\s?(₽|руб|р\.)""")
            .findAll(t).map {
                // Spaces used as thousands separators are removed and the optional two-digit
                // fraction is added, so "1 500,50 руб" gives 150000 + 50 = 150050 kopecks.
                it.groupValues[1].replace(" ", "").toLong() * 100 +
                        it.groupValues[2].ifEmpty { "0" }.toLong()
            }.toList()
        if (суммы.isEmpty()) return null
        // The largest amount in the text is taken, not the first one found.
        val summa = суммы.max()!!

        // Срок скидки: явная дата «скидка … до», иначе дата постановления плюс SKIDKA_DNEY.
        var skidka: LocalDate? = null
        (Regex("(?iu)(скидк\\S*|50\\s?%)[^.]{0,40}?до\\s+$DATA").find(t))
            ?.razobratData(1)?.let { skidka = it }
        // Used only when no explicit discount date matched: "постановление № 18810 от 05.03.24"
        // gives 2024-03-05, plus 30 days = 2024-04-04. The explicit pattern reads its date with a
        // shift of 1, because its group 1 holds the discount keyword.
        if (skidka == null) {
            (Regex("(?iu)постановлени\\S*\\s+(?:№\\s?\\S+\\s+)?от\\s+$DATA").find(t))
                ?.razobratData()?.let { skidka = it.plusDays(SKIDKA_DNEY) }
        }

        val opisanie = when {
            // A traffic-related keyword anywhere in the text picks the ГИБДД label.
            Regex("(?iu)гибдд|пдд|скорост|парковк|камер").containsMatchIn(t) -> "Штраф ГИБДД"
            else -> "Штраф"
        }
        return Triple(summa, skidka, opisanie)
    }

    // Дата из трёх групп (день, месяц, год), начиная с группы 1 + sdvig; двузначный год — 20xx.
    private fun MatchResult.razobratData(sdvig: Int = 0): LocalDate? = runCatching {
        // A two-digit year gets 2000 added, so "24" becomes 2024. An impossible date such as 31.02
        // makes LocalDate.of throw, and runCatching turns that into null.
        val god = groupValues[3 + sdvig].toInt().let { if (it < 100) it + 2000 else it }
        LocalDate.of(god, groupValues[2 + sdvig].toInt(), groupValues[1 + sdvig].toInt())
    }.getOrNull()

    fun izSoobshcheniya(c: Context, tekst: String, zagolovok: String): Boolean {
        val (summa, skidkaDo, opisanie) = razobrat(tekst, zagolovok) ?: return false
        db(c).insertWithOnConflict("shtrafy", null, ContentValues().apply {
            put("summa", summa); put("opisanie", opisanie)
            put("den", LocalDate.now().toString()); put("skidka_do", skidkaDo?.toString())
            // If there is no discount date, today's date goes into the key instead. A key conflict
            // makes the insert a no-op.
            put("klyuch", "$summa|${skidkaDo ?: LocalDate.now()}")
        }, SQLiteDatabase.CONFLICT_IGNORE)
        // Runs even when the insert was ignored.
        Izmeneniya.otmetit()
        // Напоминание — только пока скидка ещё жива.
        if (skidkaDo != null && !skidkaDo.isBefore(LocalDate.now())) {
            // The notification id is 980000 plus the last three digits of the amount, e.g. 150050
            // → 980050. Fines that share those digits reuse one id.
            Uvedomleniya.prostoe(c, "🚓 $opisanie ${Summa.tekst(summa)}",
                "Со скидкой — ${Summa.tekst(soSkidkoy(summa))}, если оплатить до " +
                    "${skidkaDo.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))}.",
                980000 + (summa % 1000).toInt())
        }
        // True means the text parsed as a fine, whether or not a new row was written.
        return true
    }

    /**
     * Rows come newest den first. With aktivnye = false, every status is returned. den must parse
     * as an ISO date, while skidka_do may be null.
     */
    fun vse(c: Context, aktivnye: Boolean = true): List<Shtraf> =
        db(c).rawQuery("SELECT id, summa, opisanie, den, skidka_do, status FROM shtrafy" +
                (if (aktivnye) " WHERE status = 'novyy'" else "") + " ORDER BY den DESC", null).use { cr ->
            buildList { while (cr.moveToNext()) add(Shtraf(cr.getLong(0), cr.getLong(1), cr.getString(2),
                LocalDate.parse(cr.getString(3)),
                cr.getString(4)?.let { LocalDate.parse(it) }, cr.getString(5))) }
        }

    fun dobavit(c: Context, summa: Long, opisanie: String, skidkaDo: LocalDate?) {
        db(c).insert("shtrafy", null, ContentValues().apply {
            put("summa", summa); put("opisanie", opisanie)
            put("den", LocalDate.now().toString()); put("skidka_do", skidkaDo?.toString())
            // The key is built from the current millisecond, so it differs from the amount|date
            // keys of parsed fines.
            put("klyuch", "ruchnoy:${System.currentTimeMillis()}")
        })
        Izmeneniya.otmetit()
    }

    /**
     * Отметить штраф оплаченным. Если заплачено меньше полной суммы, разницу записываем
     * в найденные деньги.
     */
    fun oplachen(c: Context, s: Shtraf, summaOplaty: Long, den: LocalDate = LocalDate.now()) {
        db(c).execSQL("UPDATE shtrafy SET status = 'oplachen' WHERE id = ?", arrayOf<Any>(s.id))
        // The status changes first in every case. For example, a full amount of 500000 paid with
        // 375000 records the 125000 difference in Najdeno under "shtraf:<id>".
        if (summaOplaty < s.summa) {
            Najdeno.zapisat(c, "shtraf:${s.id}", "shtraf", s.summa - summaOplaty,
                "${s.opisanie}: оплачен со скидкой", den)
        }
        Izmeneniya.otmetit()
    }

    fun skryt(c: Context, id: Long) {
        db(c).execSQL("UPDATE shtrafy SET status = 'skryt' WHERE id = ?", arrayOf<Any>(id))
        Izmeneniya.otmetit()
    }

    /** Ищет открытый штраф, с суммой которого совпал расход. */
    fun sverit(c: Context, o: Operaciya) {
        // Incomes are skipped, and so are expenses whose description and raw text have no
        // fine-related word.
        if (o.dohod) return
        if (!Regex("(?iu)штраф|гибдд|гис гмп|госуслуг|постановлени")
                .containsMatchIn(o.opisanie + " " + o.syroe)) return
        vse(c).firstOrNull {
            // An expense matches a fine when it equals the full amount, the 75% discounted amount,
            // or half the amount.
            o.summa == it.summa || o.summa == soSkidkoy(it.summa) || o.summa == it.summa / 2
        } ?: return
    }

    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        for (s in vse(c)) {
            val skidkaDo = s.skidkaDo ?: continue
            // Negative once the date has passed. For example, seg of 30 March and a discount date
            // of 4 April give 5, so a reminder is sent.
            val do_ = ChronoUnit.DAYS.between(seg, skidkaDo)
            if (do_ !in setOf(5L, 2L, 0L)) continue
            // The notification id is 981000 plus the fine id, so each fine replaces its own
            // earlier reminder.
            Uvedomleniya.prostoe(c, "🚓 ${s.opisanie}: скидка ${if (do_ == 0L) "заканчивается сегодня" else "ещё $do_ дн."}",
                "Оплатите ${Summa.tekst(soSkidkoy(s.summa))} вместо ${Summa.tekst(s.summa)} — " +
                    "в «Госуслугах» или приложении банка.", 981000 + s.id.toInt())
        }
    }
}
