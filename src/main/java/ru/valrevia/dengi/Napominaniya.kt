package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Напоминания проектов: хранение в таблице napominaniya, расчёт
 * следующего срабатывания и уведомления.
 *
 * Варианты расписания: каждый день, день недели (пн..вс), число месяца,
 * «каждые N дней» — от даты создания напоминания.
 */
object Napominaniya {

    /** Выбираемые пользователем варианты расписания. */
    val TIPY = listOf(
        "den" to "Каждый день",
        "nedelya" to "По дню недели",
        "mesyac" to "По числу месяца",
        "n_dney" to "Каждые N дней",
    )

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    /**
     * Следующий момент срабатывания, строго после [posle]. Пн=1..вс=7.
     * Если кандидат получился в прошлом — идём дальше, не теряя ни
     * одного дня.
     */
    fun sleduyushchee(
        tip: String,
        znach: Int,
        vremya: String,
        posle: LocalDateTime,
        otschet: LocalDate = posle.toLocalDate(),
    ): LocalDateTime {
        // A time that fails to parse falls back to 09:00 instead of throwing.
        val vr = runCatching { LocalTime.parse(vremya) }.getOrDefault(LocalTime.of(9, 0))
        // The scan starts on the day of posle, so a slot later that same day still counts.
        var d = posle.toLocalDate()
        // Перебираем не более 400 дней вперёд.
        repeat(400) {
            // For mesyac the day is capped at the month length, so 31 fires on the 28th in a
            // 28-day February. For n_dney, N below 1 is treated as 1, which avoids division by
            // zero.
            val podhodit = when (tip) {
                "nedelya" -> d.dayOfWeek == DayOfWeek.of(znach.coerceIn(1, 7))
                "mesyac" -> d.dayOfMonth == minOf(znach.coerceIn(1, 31), d.lengthOfMonth())
                "n_dney" -> ChronoUnit.DAYS.between(otschet, d) % znach.coerceAtLeast(1) == 0L
                else -> true // ежедневно
            }
            val cand = d.atTime(vr)
            // The result must be strictly after posle, so a slot exactly equal to posle is
            // skipped.
            if (podhodit && cand.isAfter(posle)) return cand
            d = d.plusDays(1)
        }
        // Reached only when no day in the 400-day window matched, for example when the N-day
        // interval is longer than the window.
        return posle.plusDays(1) // за 400 дней ничего не нашлось
    }

    /**
     * A null proekt returns reminders from all projects. Results are ordered by sled, earliest
     * first.
     */
    fun vse(c: Context, proekt: String? = null): List<Napominanie> =
        db(c).rawQuery(
            "SELECT id, proekt, tekst, tip, znach, vremya, sled FROM napominaniya" +
                (if (proekt != null) " WHERE proekt = ?" else "") + " ORDER BY sled",
            if (proekt != null) arrayOf(proekt) else null
        ).use { cu ->
            val res = mutableListOf<Napominanie>()
            while (cu.moveToNext()) res += Napominanie(
                cu.getLong(0), cu.getString(1), cu.getString(2), cu.getString(3),
                cu.getInt(4), cu.getString(5), cu.getLong(6)
            )
            res
        }

    fun dobavit(c: Context, n: Napominanie) {
        // otschet defaults to today's date here, which matches the otschet value stored below.
        val sled = sleduyushchee(n.tip, n.znach, n.vremya, LocalDateTime.now())
        db(c).insert("napominaniya", null, ContentValues().apply {
            put("proekt", n.proekt)
            put("tekst", n.tekst)
            put("tip", n.tip)
            put("znach", n.znach)
            put("vremya", n.vremya)
            // sled is stored as epoch milliseconds in the device's current time zone.
            put("sled", sled.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            put("otschet", LocalDate.now().toString())
        })
        Budilniki.vse(c)
        Izmeneniya.otmetit()
    }

    fun udalit(c: Context, id: Long) {
        db(c).delete("napominaniya", "id = ?", arrayOf(id.toString()))
        Budilniki.vse(c)
        Izmeneniya.otmetit()
    }

    /** Ближайшее срабатывание среди всех напоминаний. */
    fun blizhayshee(c: Context): LocalDateTime? =
        vse(c).minByOrNull { it.sled }?.let {
            Instant.ofEpochMilli(it.sled).atZone(ZoneId.systemDefault()).toLocalDateTime()
        }

    /**
     * Отработка наступивших напоминаний: уведомление + пересчёт
     * следующего.
     */
    fun srabotat(c: Context) {
        // Reminders due within the next minute fire now rather than waiting for another pass.
        val teper = System.currentTimeMillis() + 60_000 // допуск на минуту
        for (n in vse(c).filter { it.sled <= teper }) {
            val pr = Proekty.odin(c, n.proekt)
            Uvedomleniya.prostoe(
                c,
                "⏰ ${pr?.let { "${it.emoji} ${it.imya}: " } ?: ""}${n.tekst}",
                "Напоминание проекта. Изменить — «Проекты → ${pr?.imya ?: ""} → Напоминания».",
                n.id.toInt() + 992_000
            )
            // Napominanie has no otschet field, so it is read separately. If it is missing,
            // today's date is used.
            val otsh = db(c).rawQuery(
                "SELECT otschet FROM napominaniya WHERE id = ?", arrayOf(n.id.toString())
            ).use { cu -> if (cu.moveToFirst()) cu.getString(0) else null }
                ?.let { LocalDate.parse(it) }
                ?: LocalDate.now()
            // The next time is counted from now, not from the old sled, so missed firings are not
            // repeated; a reminder fired up to a minute early counts from its own sled, so it does
            // not fire twice.
            val sled = sleduyushchee(n.tip, n.znach, n.vremya,
                maxOf(LocalDateTime.now(), LocalDateTime.ofInstant(Instant.ofEpochMilli(n.sled), ZoneId.systemDefault())), otsh)
            db(c).execSQL(
                "UPDATE napominaniya SET sled = ? WHERE id = ?",
                arrayOf(sled.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), n.id)
            )
        }
    }

    /** Как расписано — по-русски, для строки в списке. */
    fun opisanie(n: Napominanie): String = when (n.tip) {
        "nedelya" -> "${listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")[(n.znach - 1).coerceIn(0, 6)]} ${n.vremya}"
        "mesyac" -> "${n.znach}-го в ${n.vremya}"
        "n_dney" -> "каждые ${n.znach} дн. в ${n.vremya}"
        else -> "каждый день в ${n.vremya}"
    }
}
