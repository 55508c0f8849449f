package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Финансовые челленджи — записи в таблице `chellendzhi`.
 *
 *  ВИД "bez" (Неделя без категории):
 *      параметр = категория.
 *      Неделя длится от nachalo до konec (или nachalo + 6 дней).
 *
 *  ВИД "52r" и другие 52-недельные: взнос = номер недели × 10 000 копеек,
 *      для "52r" недели идут в обратном порядке. Итог 13 780 000 копеек.
 *
 *  ВИД "pravilo" (Правило):
 *      параметр = "КАТЕГОРИЯ|СУММА|..."
 *      Покупка в КАТЕГОРИИ → +СУММА в копилку.
 */
object Chellendzhi {

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    /**
     * This is the sum of weeks 1..52: 1 378 × 10 000 kopecks.
     */
    const val ITOG_52 = 13_780_000L  // 137 800 ₽ в копейках

    // ════════════════════════════════════════════════════════════════════
    // CRUD
    // ════════════════════════════════════════════════════════════════════
    fun vse(c: Context, tolkoAktivnye: Boolean = true): List<Chellendzh> {
        db(c).rawQuery(
            "SELECT id, vid, nachalo, konec, parametr, kopilka, aktiven FROM chellendzhi" +
                    (if (tolkoAktivnye) " WHERE aktiven = 1" else "") + " ORDER BY id DESC",
            null
        ).use { cur ->
            val list = mutableListOf<Chellendzh>()
            while (cur.moveToNext()) list += Chellendzh(
                cur.getLong(0), cur.getString(1),
                LocalDate.parse(cur.getString(2)),
                cur.getString(3)?.let { LocalDate.parse(it) },
                cur.getString(4),
                if (cur.isNull(5)) null else cur.getLong(5),
                cur.getInt(6) == 1
            )
            return list
        }
    }

    fun nachat(c: Context, ch: Chellendzh): Long {
        val d = db(c)
        val cv = ContentValues().apply {
            put("vid", ch.vid)
            put("nachalo", ch.nachalo.toString())
            put("konec", ch.konec?.toString())
            put("parametr", ch.parametr)
            put("kopilka", ch.kopilka)
            put("aktiven", 1)
        }
        // insert returns -1 on failure, and the change is still marked.
        val id = d.insert("chellendzhi", null, cv)
        Izmeneniya.otmetit()
        return id
    }

    fun zakonchit(c: Context, id: Long) {
        db(c).execSQL("UPDATE chellendzhi SET aktiven = 0 WHERE id = ?", arrayOf(id))
        Izmeneniya.otmetit()
    }

    // ════════════════════════════════════════════════════════════════════
    // НЕДЕЛЯ БЕЗ КАТЕГОРИИ
    // ════════════════════════════════════════════════════════════════════

    /** Ближайший понедельник, начиная с этой даты. */
    fun sPonedelnika(seg: LocalDate): LocalDate =
        seg.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))

    /** День недели (0..7), число трат в категории за неделю и закончилась ли неделя. */
    fun bezKategorii(ch: Chellendzh, ops: List<Operaciya>, seg: LocalDate): Triple<Int, Int, Boolean> {
        val nachalo  = ch.nachalo
        // Without konec, the week is seven days inclusive.
        val konecNed = ch.konec ?: ch.nachalo.plusDays(6)
        // The start day is day 1. Dates before the start clamp to 0, and anything past the week
        // clamps to 7.
        val nomerNed = (ChronoUnit.DAYS.between(nachalo, seg).toInt() + 1).coerceIn(0, 7)
        val trat = ops.count { op ->
            !op.dohod && op.kategoriya == ch.parametr && op.den in nachalo..konecNed
        }
        return Triple(nomerNed, trat, seg.isAfter(konecNed))
    }

    // ════════════════════════════════════════════════════════════════════
    // 52-НЕДЕЛЬНЫЙ ЧЕЛЛЕНДЖ
    // ════════════════════════════════════════════════════════════════════

    /** Номер текущей недели (1..52) и сумма взноса за неё в копейках. */
    fun nedelya52(ch: Chellendzh, seg: LocalDate): Pair<Int, Long> {
        val nachalo = ch.nachalo
        // Weeks are counted from nachalo in whole 7-day steps and clamped to 1..52. For example,
        // 20 days in gives 20 / 7 + 1 = week 3, and dates before the start give week 1.
        val nomerVSheme = (ChronoUnit.DAYS.between(nachalo, seg) / 7L + 1L).toInt().coerceIn(1, 52)
        // по убыванию: неделя 1 = 52, неделя 52 = 1
        val nomerDlyaSumm = if (ch.vid == "52r") 53 - nomerVSheme else nomerVSheme
        val vznos = nomerDlyaSumm * 10_000L
        return nomerVSheme to vznos
    }

    // ════════════════════════════════════════════════════════════════════
    // ПОСЛЕ ПОКУПКИ: пополнение копилки по правилам и сообщение
    // ════════════════════════════════════════════════════════════════════
    fun poslePokupki(c: Context, o: Operaciya): String? {
        if (o.dohod) return null
        var soobshchenie: String? = null
        // Only active challenges are checked, newest first. A later match overwrites the message,
        // so the oldest matching challenge's text is returned.
        for (ch in vse(c)) {
            when (ch.vid) {
                "pravilo" -> {
                    val parts = ch.parametr.split("|")
                    val kategoriya = parts[0]
                    // A missing or non-numeric amount becomes 0, so the rule is skipped.
                    val summa = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                    if (o.kategoriya == kategoriya && summa > 0 && ch.kopilka != null) {
                        Kopilki.polozhit(c, ch.kopilka, summa)
                        soobshchenie = "Правило: покупка в «$kategoriya» → +${Summa.tekst(summa)} в копилку. Не забудьте перевести в банке."
                    }
                }
                "bez" -> {
                    val kategoriya = ch.parametr
                    val konecNed = ch.konec ?: ch.nachalo.plusDays(6)
                    // Both week bounds are inclusive, the same as in bezKategorii.
                    if (o.kategoriya == kategoriya &&
                        !o.den.isBefore(ch.nachalo) && !o.den.isAfter(konecNed)) {
                        soobshchenie = "«Неделя без: $kategoriya» — одна трата, не страшно. Продолжаем: важна неделя в целом, а не один день."
                    }
                }
            }
        }
        return soobshchenie
    }

    // ════════════════════════════════════════════════════════════════════
    // ПОВТОРНОЕ РЕШЕНИЕ
    // ════════════════════════════════════════════════════════════════════

    /** Прошло ли окно (24 ч, а при заданном конце — 24 ч на каждый день) с отметки времени в параметре. */
    fun mozhnoReshat(ch: Chellendzh, seychasMs: Long): Boolean {
        // The window is 24 hours per day between nachalo and konec. For example, 3 days gives 72
        // h, which is 259 200 000 ms. If konec equals nachalo, the window is 0.
        val chasov = ch.konec?.let { 24 * ChronoUnit.DAYS.between(ch.nachalo, it).toInt() } ?: 24
        val okno = chasov * 3_600_000L  // N часов в ms
        // третья часть параметра — отметка времени в мс
        val posledniyOtvet = ch.parametr.split("|").getOrNull(2)?.toLongOrNull()
        // Without a third numeric part in parametr, a decision is always allowed.
        if (posledniyOtvet == null) return true
        return (seychasMs - posledniyOtvet) >= okno
    }
}
