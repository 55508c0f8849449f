/*
 * Biznes keeps the sole-proprietor settings (regime, whether business money is kept apart, patent
 * price, share from legal entities) in the "dengi" shared preferences and turns operations of the
 * "ip" wallet into a yearly tax picture. gdeDengi buckets those operations by category, feeds the
 * sums to vznosyZaGod and nalog, and packs a DengiIp; zaGod supplies it with operations from
 * January 1 to the given day. sroki builds deadlines for this year and the next, moved off
 * weekends, and napomnit and brifing turn them into notifications and a daily line. Both setters
 * call primenit before Izmeneniya.otmetit, so Byudzhet.tolkoLichnoe follows the stored settings.
 */
package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate

object Biznes {

    const val RISK_PEREVODOV = 60
    const val VZYAL_SEBE = "Взял себе из ИП"

    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    fun rezhim(c: Context) = Rezhim.iz(prefs(c).getString("biznes_rezhim", "net"))
    fun zapisatRezhim(c: Context, r: Rezhim) {
        prefs(c).edit().putString("biznes_rezhim", r.kod).apply()
        // apply() updates the in-memory preferences at once, so primenit here already reads the
        // new regime.
        primenit(c); Izmeneniya.otmetit()
    }

    fun vkl(c: Context) = rezhim(c) != Rezhim.NET
    /**
     * Defaults to true when never set, but is false whenever the regime is NET, whatever is
     * stored.
     */
    fun otdelno(c: Context) = vkl(c) && prefs(c).getBoolean("biznes_otdelno", true)
    fun zapisatOtdelno(c: Context, da: Boolean) {
        prefs(c).edit().putBoolean("biznes_otdelno", da).apply()
        primenit(c); Izmeneniya.otmetit()
    }
    fun primenit(c: Context) { Byudzhet.tolkoLichnoe = otdelno(c) }

    fun patentStoimost(c: Context) = prefs(c).getLong("patent_stoimost", 0)
    fun zapisatPatent(c: Context, kop: Long) { prefs(c).edit().putLong("patent_stoimost", kop).apply() }

    /** НПД: доля выручки от юрлиц в процентах (0-100). */
    fun npdYurDolya(c: Context) = prefs(c).getInt("npd_yur", 0)

    /** Налог за период — по режиму. */
    fun nalog(
        r: Rezhim,
        dohody: Long,
        rashody: Long,
        vznosy: Long = 0,
        patent: Long = 0,
        yurDolyaProc: Int = 0,   // только для НПД
    ): Long = when (r) {
        Rezhim.NET -> 0L
        // Each part is truncated by integer division before and after the rate, so a kopeck or two
        // can be lost: 1001 kop at 30 % from legal entities splits into 700 and 300.
        Rezhim.NPD, Rezhim.IP_NPD -> {
            // yurDolyaProc 0..100 — доля выручки от юрлиц (6 %); остаток — 4 %.
            val obychno = dohody * (100 - yurDolyaProc) / 100
            val otYurLic = dohody * yurDolyaProc / 100
            (obychno * NalogiChisla.NPD_FIZ) / 100 + (otYurLic * NalogiChisla.NPD_YUR) / 100
        }
        // Contributions reduce the tax directly; if they exceed it the result is zero, never
        // negative.
        Rezhim.USN6 -> (dohody * NalogiChisla.USN6 / 100 - vznosy).coerceAtLeast(0)
        // When expenses exceed income the difference is negative, so maxOf always picks the 1 % of
        // income floor.
        Rezhim.USN15 -> maxOf((dohody - rashody) * NalogiChisla.USN15 / 100, dohody / 100) // но не меньше 1 %
        Rezhim.PATENT -> patent
    }

    /** Фиксированные взносы ИП за год плюс 1 % с дохода сверх 300 000 ₽. */
    fun vznosyZaGod(r: Rezhim, dohodyZaGod: Long, rashodyZaGod: Long = 0): Long {
        // These regimes pay no fixed contributions, so the function returns zero before any base
        // is computed.
        if (r in setOf(Rezhim.NPD, Rezhim.IP_NPD, Rezhim.NET)) return 0
        val baza = when (r) {
            Rezhim.USN15 -> dohodyZaGod - rashodyZaGod
            // A base of zero makes the 1 % part zero, so a patent holder gets only the fixed sum.
            Rezhim.PATENT -> 0L   // по патенту — без дохода
            else -> dohodyZaGod
        }
        val fiks = NalogiChisla.VZNOSY_FIKS_2026           // 57 390 ₽, копейках
        val tsena = NalogiChisla.VZNOSY_1PROC_POROG        // 300 000 ₽: сверх — 1 %
        val nal1proc = NalogiChisla.VZNOSY_1PROC_MAX       // предел 1 % части
        // The excess over the threshold divided by 100 is the 1 % part, capped by nal1proc; a base
        // 10 000 000 above the threshold adds 100 000 unless the cap is lower.
        return fiks + minOf((baza - tsena).coerceAtLeast(0) / 100, nal1proc)
    }

    /** Предупреждение о приближении к порогу режима. */
    fun porog(r: Rezhim, dohodyZaGod: Long): String? {
        val met = when (r) {
            Rezhim.NPD, Rezhim.IP_NPD -> NalogiChisla.NPD_LIMIT to "лимит самозанятого 2,4 млн ₽ — выше нужен другой режим"
            Rezhim.USN6, Rezhim.USN15 -> NalogiChisla.NDS_POROG_USN to "20 млн ₽ — выше на УСН появляется НДС (5 % или 7 %)"
            Rezhim.PATENT -> NalogiChisla.PATENT_LIMIT_2026 to "лимит патента 20 млн ₽ — выше право на патент теряется"
            // This return leaves the whole function, so NET never reaches the ratio below.
            Rezhim.NET -> return null
        }
        val (limit, text) = met
        // Integer percent of the limit; a warning appears from 80, e.g. income at four fifths of
        // the limit gives exactly 80.
        val v = dohodyZaGod * 100 / limit
        return if (v >= 80) "Доход ИП с начала года — ${Summa.tekst(dohodyZaGod)}, это $v % от порога: $text."
        else null
    }

    /** Где и сколько лежит денег ИП сейчас и сколько надо отложить. */
    fun gdeDengi(r: Rezhim, ops: List<Operaciya>, patent: Long = 0, yurDolya: Int = 0, seg: LocalDate = LocalDate.now()): DengiIp {
        // Only the "ip" wallet counts; personal operations never affect the business figures.
        val ip = ops.filter { it.koshelek == "ip" }
        // «Вложение собственника» — это не выручка: её не считаем доходом.
        val dohody = ip.filter { it.dohod && it.kategoriya != "Вложение собственника" }.sumOf { it.summa }
        // Вложение собственника — деньги ИП, хоть и не выручка.
        val vlozhenie = ip.filter { it.dohod && it.kategoriya == "Вложение собственника" }.sumOf { it.summa }
        // The three expense sums are disjoint: owner draws and paid taxes are not business
        // expenses, so they do not lower the USN 15 base.
        val uSebya = ip.filter { !it.dohod && it.kategoriya == "Взял себе из ИП" }.sumOf { it.summa }
        val nalogiZaGod = ip.filter { !it.dohod && it.kategoriya == "Налоги и сборы" }.sumOf { it.summa }
        val rashody = ip.filter { !it.dohod && it.kategoriya !in setOf("Взял себе из ИП", "Налоги и сборы") }.sumOf { it.summa }
        val vznosy = vznosyZaGod(r, dohody, rashody)
        val nalog = nalog(r, dohody, rashody, vznosy, patent, yurDolya)
        // Estimated balance: income plus owner deposits minus expenses, paid taxes and draws.
        val naSchetuIp = dohody + vlozhenie - rashody - nalogiZaGod - uSebya
        // What is still owed: computed tax plus contributions minus everything already paid under
        // "Налоги и сборы", floored at zero.
        val otlozhit = (nalog + vznosy - nalogiZaGod).coerceAtLeast(0)
        // Incoming payments whose description Banki.pohozheNaCheloveka flags; their count is later
        // compared with RISK_PEREVODOV.
        val otLyudey = ip.filter { it.dohod && Banki.pohozheNaCheloveka(it.opisanie) }
        val perevodov = otLyudey.size
        val mesyac = java.time.YearMonth.from(seg)
        // Draws only within the calendar month of seg, unlike uSebya which covers the whole
        // period.
        val uSebyaMes = ip.filter { !it.dohod && it.kategoriya == "Взял себе из ИП" && java.time.YearMonth.from(it.den) == mesyac }.sumOf { it.summa }
        // The free amount is the balance minus the reserve, never below zero.
        return DengiIp(dohody, rashody, nalog, nalogiZaGod, uSebya, naSchetuIp, otlozhit,
            (naSchetuIp - otlozhit).coerceAtLeast(0), perevodov, otLyudey.sumOf { it.summa }, uSebyaMes)
    }

    fun zaGod(c: Context, seg: LocalDate = LocalDate.now()): DengiIp {
        val baza = Baza.poluchit(c)
        // Year to date: from January 1 of seg's year up to seg.
        return gdeDengi(rezhim(c), baza.vseZaDni(seg.withDayOfYear(1), seg), patentStoimost(c), npdYurDolya(c), seg)
    }

    /** Взял себе из ИП: уходит со счёта ИП и становится доходом физика. */
    fun vzyatSebe(c: Context, kop: Long) {
        // Writes two rows of the same amount and day: an expense in "ip" whose category gdeDengi
        // counts as a draw, and an income in "lichnoe".
        val baza = Baza.poluchit(c)
        val den = LocalDate.now()
        // строка ИП
        baza.dobavit(Operaciya(summa = kop, dohod = false, opisanie = "Взял себе из ИП",
            kategoriya = "Взял себе из ИП", den = den, koshelek = "ip"))
        // на личный счёт
        baza.dobavit(Operaciya(summa = kop, dohod = true, opisanie = "Доход от ИП",
            kategoriya = "Из ИП себе", den = den, koshelek = "lichnoe"))
        Izmeneniya.otmetit()
    }

    // ===== Календарь: суббота/воскресенье переносят срок на ближайший рабочий день =====

    fun rabochiy(d: LocalDate): LocalDate = when (d.dayOfWeek) {
        // Saturday moves to Monday, Sunday to Monday; holidays are not considered.
        java.time.DayOfWeek.SATURDAY -> d.plusDays(2)
        java.time.DayOfWeek.SUNDAY -> d.plusDays(1)
        else -> d
    }

    /** Ближайшие три срока с датами, сдвинутыми на рабочие дни. */
    fun sroki(r: Rezhim, seg: LocalDate): List<Pair<LocalDate, String>> {
        val sroki = mutableListOf<Pair<LocalDate, String>>()
        // Two years are built so that deadlines early next year show up near year end.
        for (god in seg.year..seg.year + 1) {
            val danie = when (r) {
                Rezhim.NET -> emptyList()
                // One NPD deadline on the 28th of every month.
                Rezhim.NPD, Rezhim.IP_NPD -> (1..12).map {
                    LocalDate.of(god, it, 28) to "налог НПД за прошлый месяц («Мой налог»)"
                }
                Rezhim.USN6, Rezhim.USN15 -> listOf(
                    LocalDate.of(god, 4, 25)  to "декларация УСН за ${god - 1} год",
                    LocalDate.of(god, 4, 28)  to "налог УСН за ${god - 1} год",
                    LocalDate.of(god, 4, 25)  to "уведомление об авансе УСН за 1 квартал",
                    LocalDate.of(god, 4, 28)  to "аванс УСН за 1 квартал",
                    LocalDate.of(god, 7, 25)  to "уведомление об авансе УСН за полугодие",
                    LocalDate.of(god, 7, 28)  to "аванс УСН за полугодие",
                    LocalDate.of(god, 10, 25) to "уведомление об авансе УСН за 9 месяцев",
                    LocalDate.of(god, 10, 28) to "аванс УСН за 9 месяцев",
                    LocalDate.of(god, 12, 28) to "фиксированные взносы ИП за $god год (57 390 ₽)",
                    LocalDate.of(god, 12, 31) to "уведомление о смене объекта УСН на ${god + 1} год (только если решили менять)",
                    LocalDate.of(god, 7, 1)   to "1 % взносов с дохода свыше 300 000 ₽ за ${god - 1} год",
                )
                Rezhim.PATENT -> listOf(
                    LocalDate.of(god, 12, 28) to "фиксированные взносы ИП за $god год",
                    LocalDate.of(god, 7, 1)   to "1 % взносов за ${god - 1} год",
                )
            }
            danie.forEach { sroki.add(it) }
        }
        // Dates are shifted, past ones dropped, same-day entries merged with "; " and sorted; the
        // first three distinct dates are kept, so April 25 with its two USN items counts as one.
        return sroki.map { rabochiy(it.first) to it.second }
            .filter { !it.first.isBefore(seg) }
            .groupBy({ it.first }, { it.second })
            .toSortedMap().entries.take(3)
            .map { it.key to it.value.joinToString("; ") }
    }

    // ===== Напоминания: за 7 дней и за 2 дня =====

    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        if (!vkl(c)) return
        val ip = zaGod(c, seg)
        for ((kogda, chto) in sroki(rezhim(c), seg)) {
            // Only exactly 7 or 2 days ahead notify; the id 990200 plus day of year differs per
            // deadline day.
            val dney = java.time.temporal.ChronoUnit.DAYS.between(seg, kogda)
            if (dney != 7L && dney != 2L) continue
            Uvedomleniya.prostoe(c, "💼 До ${kogda.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", java.util.Locale("ru")))}: $chto",
                "Отложено на налоги и взносы по расчёту приложения: ${Summa.tekst(ip.otlozhit)} (примерно).", 990200 + kogda.dayOfYear)
        }
        // порог режима — раз в месяц
        if (seg.dayOfMonth == 1) {
            // Checked only on the first of each month to avoid daily repeats.
            porog(rezhim(c), ip.dohody)?.let {
                Uvedomleniya.prostoe(c, "💼 Порог режима близко", it, 990310)
            }
        }
        // переводы от людей на личную в режиме ИП — предупреждаем (раз в месяц, не каждый день)
        if (seg.dayOfMonth == 1 && ip.perevodovOtLyudey >= RISK_PEREVODOV) {
            Uvedomleniya.prostoe(c, "⚠️ Много переводов от людей на личную карту",
                "За год — ${ip.perevodovOtLyudey} поступлений для ИП на личную карту. Банк может запросить пояснения (115-ФЗ). Разумнее принимать оплату на счёт ИП — см. «Ещё → ИП».",
                990300)
        }
    }

    /** Короткая строка в брифинг дня. */
    fun brifing(c: Context, seg: LocalDate): String? {
        if (!vkl(c)) return null
        // Only the nearest deadline is considered; no deadlines yields null.
        val (kogda, chto) = sroki(rezhim(c), seg).firstOrNull() ?: return null
        val dni = java.time.temporal.ChronoUnit.DAYS.between(seg, kogda)
        // Shown only for deadlines from today up to a week away.
        return if (dni in 0..7) "Через ${dney(dni.toInt())} — $chto." else null
    }

    // ===== Книга учёта доходов =====

    /** Книга учёта доходов ИП: номер, дата, операция, сумма. */
    fun knigaDohodov(ops: List<Operaciya>): String {
        // The byte order mark, semicolons and CRLF line ends suit spreadsheet import.
        val sb = StringBuilder("\uFEFF№;Дата;Содержание операции;Доходы, ₽\r\n")
        // Same income filter as gdeDengi, so the book total matches dohody for the same
        // operations; rows are numbered after sorting by date.
        ops.filter { it.koshelek == "ip" && it.dohod && it.kategoriya != "Вложение собственника" }
            .sortedBy { it.den }
            .forEachIndexed { i, o ->
                sb.append("${i + 1};${o.den.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))};" +
                    "\"${o.opisanie.replace("\"", "\"\"")}${if (o.bank.isNotEmpty()) " (${o.bank})" else ""}\";" +
                    "${o.summa / 100},${"%02d".format(o.summa % 100)}\r\n")
            }
        return sb.toString()
    }

}
