package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs

object Najdeno {

    const val METKA_DVOYNOE = "[двойное?] "

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    // Любой вид экономии пишется сюда и попадает во вкладку «Найдено».
    // Повтор с тем же ключом игнорируется.
    fun zapisat(c: Context, klyuch: String, vid: String, summa: Long, opisanie: String, den: LocalDate = LocalDate.now()) {
        db(c).insertWithOnConflict("vygoda", null, ContentValues().apply {
            put("klyuch", klyuch)
            put("vid", vid)
            put("summa", summa)
            put("opisanie", opisanie)
            put("den", den.toString())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        Izmeneniya.otmetit()
    }

    // Экономия на отменённых подписках: месячная цена засчитывается в каждый из 12 месяцев,
    // начиная с месяца отмены.
    fun ekonomiyaPodpisok(podp: List<PodpiskaServisa>, m: YearMonth): List<Nakhodka> =
        podp.mapNotNull { p ->
            val otm = p.otmenena ?: return@mapNotNull null
            val otmYm = YearMonth.from(otm)
            // The window is inclusive at both ends, giving 12 months: a subscription cancelled in
            // March counts from that March through the following February.
            if (m < otmYm || m > otmYm.plusMonths(11)) return@mapNotNull null
            val vMesyac = Podpiski.vMesyac(p)
            // Each item is dated on the first day of m, because it counts for the whole month.
            Nakhodka("podpiska", vMesyac, "Не платите за «${p.imya}» — отменили ${podpisDnya(otm).lowercase()}", m.atDay(1))
        }

    // Всё найденное за месяц, новое сверху: (вид, сумма, описание, день), плюс экономия на подписках.
    fun zaMesyac(c: Context, m: YearMonth = YearMonth.now()): List<Nakhodka> {
        // den holds LocalDate.toString() text (yyyy-MM-dd), so comparing strings follows date
        // order; both bounds are inclusive.
        val sql = """SELECT vid, summa, opisanie, den FROM vygoda WHERE den >= ? AND den <= ? ORDER BY den DESC"""
        val rucnye = db(c).rawQuery(sql, arrayOf(m.atDay(1).toString(), m.atEndOfMonth().toString())).use { cur ->
            val l = mutableListOf<Nakhodka>()
            while (cur.moveToNext()) {
                l += Nakhodka(cur.getString(0), cur.getLong(1), cur.getString(2), LocalDate.parse(cur.getString(3)))
            }
            l
        }
        // Subscription items are appended after the stored rows, so they are not part of the
        // newest-first order.
        return rucnye + ekonomiyaPodpisok(Podpiski.vse(c, true), m)
    }

    // Сумма всего найденного за месяц.
    fun summa(c: Context, m: YearMonth = YearMonth.now()): Long = zaMesyac(c, m).sumOf { it.summa }

    // Комиссии банка с 1 января года seg по день seg.
    fun komissiiZaGod(c: Context, seg: LocalDate = LocalDate.now()): Long {
        val baza = Baza.poluchit(c)
        val nachalo = seg.withDayOfYear(1) // с 1 января
        return baza.zaDni(nachalo, seg)
            .filter { !it.dohod && it.kategoriya == "Комиссии банка" }
            .sumOf { it.summa }
    }

    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    // Сохранённая дата, до которой действует бонус (или null).
    fun bonusDo(c: Context): LocalDate? =
        prefs(c).getString("bonus_do", null)?.let { LocalDate.parse(it) }

    // Раз за месяц проверяет прошлый месяц; если гарантия сработала — бонус до конца текущего месяца.
    fun proveritGarantiyu(c: Context, seg: LocalDate = LocalDate.now()) {
        val proveryaemyj = YearMonth.from(seg).minusMonths(1)
        // The month is marked as checked before the sum is computed, so later calls in the same
        // calendar month return here whether or not the guarantee fired.
        if (prefs(c).getString("garantiya_proverena", "") == proveryaemyj.toString()) return
        prefs(c).edit().putString("garantiya_proverena", proveryaemyj.toString()).apply()
        val v = summa(c, proveryaemyj)

        // The guarantee fires only when the amount found last month is strictly below this price;
        // an equal amount does not trigger it.
        if (garantiya(v, prefs(c).getBoolean("oplacheno", false), 21700L)) {
            // The bonus runs to the end of the month containing seg, not the checked month.
            prefs(c).edit().putString("bonus_do", YearMonth.from(seg).atEndOfMonth().toString()).apply()
        }
    }

    // Ожидаемые возвраты (по умолчанию только со статусом «zhdem»), новые сверху.
    fun vozvraty(c: Context, vse: Boolean = false): List<Vozvrat> {
        val where = if (vse) "" else " WHERE status = 'zhdem'"
        return db(c).rawQuery(
            "SELECT id, summa, poluchatel, bank, den, status, napomnili, dvoynoe FROM vozvraty$where ORDER BY den DESC",
            null
        ).use { cur ->
            val l = mutableListOf<Vozvrat>()
            while (cur.moveToNext()) {
                l += Vozvrat(cur.getLong(0), cur.getLong(1), cur.getString(2), cur.getString(3),
                    LocalDate.parse(cur.getString(4)), cur.getString(5), cur.getInt(6) == 1, cur.getInt(7) == 1)
            }
            l
        }
    }

    // Поставить возврат в ожидание; такой же уже ждущий (сумма, получатель, до 2 дней) не дублируется.
    fun zhdatVozvrat(c: Context, summa: Long, poluchatel: String, bank: String, dvoynoe: Boolean = false, den: LocalDate = LocalDate.now()) {
        // Only pending returns are checked. A pending return dated after den also counts as a
        // duplicate, because the day difference is negative.
        if (vozvraty(c).any { it.summa == summa && it.poluchatel == poluchatel && ChronoUnit.DAYS.between(it.den, den) <= 2 }) {
            Izmeneniya.otmetit(); return
        }
        db(c).insert("vozvraty", null, ContentValues().apply {
            put("summa", summa); put("poluchatel", poluchatel); put("bank", bank)
            put("den", den.toString()); put("dvoynoe", if (dvoynoe) 1 else 0)
        })
        Izmeneniya.otmetit()
    }

    fun izmenitStatus(c: Context, id: Long, status: String) {
        db(c).execSQL("UPDATE vozvraty SET status = ? WHERE id = ?", arrayOf(status, id))
        Izmeneniya.otmetit()
    }

    // Пришёл доход → ищем подходящий ожидаемый возврат, закрываем его и записываем в «Найдено».
    fun sverit(c: Context, o: Operaciya): Vozvrat? {
        if (!o.dohod) return null
        val v = vybratVozvrat(vozvraty(c), o.summa, o.den) ?: return null
        // The return is closed first. The key "vozvrat:id" lets the "Found" entry be written only
        // once per return, even if this is called again.
        izmenitStatus(c, v.id, "prishel")
        zapisat(c, "vozvrat:${v.id}", if (v.dvoynoe) "dvoynoe" else "vozvrat", v.summa,
            (if (v.dvoynoe) "Вернули двойное списание: " else "Дождались возврата: ") + v.poluchatel, o.den)
        return v
    }

    // Выбор ожидаемого возврата под приход: сумма (±100), не раньше даты создания,
    // не позже 45 дней; из подходящих — самый ранний.
    fun vybratVozvrat(zhdem: List<Vozvrat>, summa: Long, den: LocalDate): Vozvrat? =
        zhdem.filter { it.status == "zhdem" && abs(it.summa - summa) <= 100
            && !den.isBefore(it.den)                                        // не раньше даты создания
            && ChronoUnit.DAYS.between(it.den, den) <= 45 }                  // лаг не дальше 45 дней
            .minByOrNull { it.den }

    // Напоминание: возврат ждёт дольше VOZVRAT_ZHDAT_DNEY дней. Один раз на строку (napomnili).
    fun zaderzhki(c: Context, seg: LocalDate = LocalDate.now()) {
        for (v in vozvraty(c)) {
            if (v.napomnili) continue
            // A return created exactly 10 days before seg is already overdue.
            if (ChronoUnit.DAYS.between(v.den, seg) >= VOZVRAT_ZHDAT_DNEY) {
                Uvedomleniya.prostoe(c, "↩️ Возврат ${Summa.tekst(v.summa)} не пришёл",
                    "${v.poluchatel}: прошло ${ChronoUnit.DAYS.between(v.den, seg)} дн. Откройте «Деньги → Найдено» — там готовый текст для продавца и банка.", 950000 + v.id.toInt())
                // The flag is set only after the notification is shown, so each return is reminded
                // about at most once.
                db(c).execSQL("UPDATE vozvraty SET napomnili = 1 WHERE id = ?", arrayOf(v.id))
            }
        }
    }

    const val VOZVRAT_ZHDAT_DNEY = 10L

    // Шаблон письма продавцу или банку.
    fun tekstPisma(v: Vozvrat): String = if (v.dvoynoe)
        "Здравствуйте! ${v.den.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} с моей карты дважды списано ${Summa.tekst(v.summa)} (${v.poluchatel}). Прошу вернуть ошибочно списанную сумму или оформить опротестование операции (чарджбэк)."
    else
        "Здравствуйте! ${v.den.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} оформлен возврат ${Summa.tekst(v.summa)}, но деньги на карту не поступили. По закону «О защите прав потребителей» деньги возвращают в течение 10 дней. Прошу сообщить, когда будет зачисление, или прислать подтверждение отправки (номер операции)."

    // Два push-списания с одинаковым описанием в пределах ±3 мин — похоже на двойное списание.
    fun pokhozheNaDvoynoe(seen: Boolean, est: Operaciya?, o: Operaciya, kogda: Long): Boolean =
        !seen && est != null && est.istochnik == "push" && o.istochnik == "push" && !o.dohod &&
            est.opisanie == o.opisanie && abs(est.sozdano - kogda) <= 180000L

    // Был ли ключ уже замечен (без записи).
    @Synchronized fun videlRanee(c: Context, klyuch: String): Boolean =
        klyuch.isNotEmpty() && (prefs(c).getString("uv_videl", "") ?: "").split("\u001e").contains(klyuch)

    // true = ключ уже был (или пуст), false = новый — запоминается; хранятся последние 300 ключей.
    fun uvidel(c: Context, klyuch: String): Boolean {
        if (klyuch.isEmpty()) return true
        val uv = (prefs(c).getString("uv_videl", "") ?: "").split("\u001e").filter { it.isNotEmpty() }
        if (klyuch in uv) return true
        // 299 old keys plus the new one keep the newest 300, and the oldest key is dropped.
        prefs(c).edit().putString("uv_videl", (uv.takeLast(299) + klyuch).joinToString("\u001e")).apply()
        return false
    }

    // Гарантия срабатывает, если пользователь платил, а найдено меньше цены.
    fun garantiya(naydenoKop: Long, oplachival: Boolean, cenaKop: Long): Boolean =
        oplachival && naydenoKop < cenaKop
}
