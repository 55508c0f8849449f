/*
 * Builds a ranked list of spending tips by comparing this month's personal operations with the
 * average of up to three earlier months, and can post the top unseen tip as an evening
 * notification. dlyaEkrana collects operations, subscriptions and budget figures, filters out IP,
 * project and muted entries, and passes everything to sobrat. sobrat applies a fixed series of
 * rules and sorts the results by ves. vecherom takes tips from that sorted list and skips any
 * whose kod was shown in the last seven days. It stores show dates in the same "dengi" preferences
 * that hold the tone and muted categories.
 */
package ru.valrevia.dengi

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.time.LocalDate
import java.time.YearMonth

/**
 * Советы по тратам: правила поверх операций этого месяца
 * и нескольких прошлых, плюс вечернее уведомление с одним советом.
 */
object Insayty {

    /** Стили речи. */
    const val MYAGKO = "myagko"
    const val PO_DELU = "podelu"
    const val YUMOR = "yumor"

    /** Стоп-слова: в тексте не должно быть самобичевания. */
    val ZAPRESHCHENO = listOf(
        "снова", "опять", "не смогли", "не смог", "транжир",
        "провал", "позор", "стыд", "плохо", "ужас", "зря", "растратил",
    )

    /**
     * Tone, muted categories and tip show dates all share this one private preferences file.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    /** Сумма в человеческом виде. */
    private fun rub(kop: Long): String = Summa.tekst(kop)

    /**
     * An unset value falls back to MYAGKO. Any value other than PO_DELU or YUMOR gets the else
     * wording in sobrat.
     */
    fun ton(c: Context) = prefs(c).getString("ton", MYAGKO) ?: MYAGKO
    fun zapisatTon(c: Context, t: String) =
        prefs(c).edit().putString("ton", t).apply()

    // ---------------------------------------------------------------
    //  Правила
    // ---------------------------------------------------------------

    /** Все подходящие советы, самые весомые (ves) первыми. */
    fun sobrat(
        etotMesyac: List<Operaciya>,
        proshlye: List<Operaciya>,
        seg: LocalDate,
        raschet: Raschet?,
        podpiskiVMesyac: Pair<Long, Int>,
        dniVLimite: Int,
        ton: String = MYAGKO,
    ): List<Insayt> {
        val res = mutableListOf<Insayt>()
        // Today's day of the month scales each monthly norm to the same point in the month.
        val nyn = seg.dayOfMonth

        // 1. Категория рванула — к НОРМЕ за этот же срок месяца.
        //    Разовые категории исключены.
        val etu = etotMesyac.filter { !it.dohod }
            .groupBy { it.kategoriya }
            .mapValues { (_, v) -> v.sumOf { it.summa } }
        // Counts distinct calendar months present in proshlye, so category totals divided by it
        // give an average per month.
        val proshlo = proshlye.map { YearMonth.from(it.den) }.distinct().size
        // Norm example, in kopecks: 900 000 over three months is 300 000 a month. On day 10 of a
        // 30-day month that becomes 300 000 * 10 / 30 = 100 000. The integer division by proshlo
        // happens first and drops the remainder.
        val norma = if (proshlo == 0) emptyMap()
            else proshlye.filter { !it.dohod }
                .groupBy { it.kategoriya }
                .mapValues { (_, v) -> v.sumOf { it.summa } / proshlo * nyn / seg.lengthOfMonth() }
        // Only categories that have both spending this month and a norm are checked. A category
        // that is new this month hits continue.
        for ((kat, sum) in etu) {
            val obychno = norma[kat] ?: continue
            if (kat in Byudzhet.RAZOVYE) continue
            if (obychno <= 0 || sum - obychno < 100000L) continue
            // Example: norm 400 000 and spent 520 000. The excess of 120 000 passes the 100 000
            // floor. 52 000 000 is not below 52 000 000, so the tip is kept, with pct = 120 000 *
            // 100 / 400 000 = 30.
            if (sum * 100 < obychno * 130) continue // рост меньше 30% пропускаем
            val pct = (sum - obychno) * 100 / obychno
            val txt = when (ton) {
                PO_DELU -> "$kat: ${rub(sum)} — +$pct % к вашей норме на это число (${rub(obychno)})."
                YUMOR -> "$kat разгулялись: ${rub(sum)}, это на $pct % больше обычного. Может, им лимит?"
                else -> "На «$kat» в этом месяце ${rub(sum)} — на $pct % больше, чем обычно к этому дню. Если хотите — поставим лимит."
            }
            // Its weight is the excess in kopecks. The last two arguments carry the action label
            // and the category it applies to.
            res += Insayt("rost:$kat", Kategorii.emoji(kat), txt, sum - obychno,
                "Поставить лимит", kat)
        }

        // 2. Экономия против нормы.
        for ((kat, bylo) in norma) {
            // A normed category with no spending this month counts as zero, so it can still show
            // up as a saving.
            val stalo = etu[kat] ?: 0L
            if (kat in Byudzhet.RAZOVYE || bylo < 200000L) continue
            // Requires a saving of at least 100 000 and spending of at most 75 % of the norm. For
            // example, a norm of 400 000 with 300 000 spent gives 30 000 000, which is not above
            // 30 000 000, so the tip is shown.
            if (bylo - stalo < 100000L || stalo * 100 > bylo * 75) continue
            val top = when (ton) {
                PO_DELU -> "$kat: ${rub(stalo)} при норме ${rub(bylo)} — экономия ${rub(bylo - stalo)}."
                YUMOR -> "$kat в этом месяце скромничают: ${rub(stalo)} вместо обычных ${rub(bylo)}. Кошелёк доволен."
                else -> "На «$kat» в этом месяце ${rub(bylo - stalo)} меньше обычного. Отличный результат!"
            }
            // Its weight is half the saving, so a saving ranks below an overspend of the same
            // size.
            res += Insayt("spad:$kat", "🌱", top, (bylo - stalo) / 2, null, null, true)
        }

        // 3. Прогноз до зарплаты: не хватит денег при нынешнем темпе.
        raschet?.let { r ->
            val prognoz = r.prognoz
            // Fires only when the forecast is negative and some balance is still left.
            if (prognoz != null && prognoz < 0 && r.ostatok != null && r.ostatok > 0) {
                // Daily allowance is the remaining balance divided by the days left, truncated.
                // For example, 150 000 over 7 days gives 21 428.
                val naDen = r.ostatok / r.dneyOstalos
                val txt = when (ton) {
                    PO_DELU -> "Темп трат: до зарплаты не хватит ~${rub(-prognoz)}. Укладываться в ${rub(naDen)} в день."
                    YUMOR -> "Если тратить, как сейчас, к зарплате не хватит ~${rub(-prognoz)}. Спасательный круг: ${rub(naDen)} в день."
                    else -> "При нынешнем темпе до зарплаты может не хватить ~${rub(-prognoz)}. Чтобы дотянуть спокойно — примерно ${rub(naDen)} в день."
                }
                // Its weight is twice the shortfall.
                res += Insayt("prognoz", "🧭", txt, -prognoz * 2)
            }
        }

        // 4. Подписки: в месяц и в год.
        val (sum, shtuk) = podpiskiVMesyac
        // Needs at least two active subscriptions costing 50 000 kopecks or more a month. Its
        // weight is three months' cost.
        if (shtuk >= 2 && sum >= 50000L) {
            val txt = when (ton) {
                PO_DELU -> "Подписки: $shtuk шт., ${rub(sum)} в месяц, ${rub(sum * 12)} в год."
                YUMOR -> "$shtuk подписок тихо съедают ${rub(sum * 12)} в год. Все ещё радуют?"
                else -> "На подписки уходит ${rub(sum)} в месяц — это ${rub(sum * 12)} в год. Все ли ещё нужны?"
            }
            res += Insayt("podpiski", "🔁", txt, sum * 3, "Открыть подписки")
        }

        // 5. Главная статья: на что ушло больше всего.
        val vsego = etu.values.sum()
        // Unlike rules 1 and 2, this rule does not skip the Byudzhet.RAZOVYE categories. It needs
        // total spending of at least 500 000 and at least three categories. The share percent is
        // truncated.
        etu.maxByOrNull { it.value }?.let { (kat, sum) ->
            if (vsego >= 500000L && etu.size >= 3) {
                val txt = "Больше всего в этом месяце уходит на «$kat» — ${rub(sum)} " +
                    "(${sum * 100 / vsego} % расходов)."
                res += Insayt("glavnaya:$kat", Kategorii.emoji(kat), txt, sum / 10)
            }
        }

        // 6. Серия дней в лимите.
        if (dniVLimite >= 3) {
            val txt = when (ton) {
                // Keeps only the text after the first space of dney's result, because the number
                // is already printed in front of it.
                YUMOR -> "$dniVLimite ${dney(dniVLimite).substringAfter(' ')} подряд в рамках — уровень «финансовый нинзя»."
                else -> "$dniVLimite ${dney(dniVLimite).substringAfter(' ')} подряд вы укладываетесь в «можно сегодня». Так держать!"
            }
            // Its weight is 30 000 per day, so a five-day streak weighs 150 000.
            res += Insayt("seriya", "💪", txt, dniVLimite * 30_000L, null, null, true)
        }

        // 7. Мелочи: 10+ покупок до 500 ₽ в кафе и доставке за месяц.
        val kofeShtuk = etotMesyac.count {
            // Counts small expenses under 50 000 kopecks in this one category.
            !it.dohod && it.kategoriya == "Кафе и доставка" && it.summa < 50000L
        }
        if (kofeShtuk >= 10) {
            val txt = "$kofeShtuk небольших покупок в кафе и доставке — вместе ${rub(
                etotMesyac.filter { !it.dohod && it.kategoriya == "Кафе и доставка" && it.summa < 50000L }.sumOf { it.summa }
            )}."
            // Its weight is a quarter of the small purchases' total.
            res += Insayt("melochi", "☕", txt,
                etotMesyac.filter { !it.dohod && it.kategoriya == "Кафе и доставка" && it.summa < 50000L }.sumOf { it.summa } / 4)
        }

        // sortedByDescending is stable, so tips with equal weight keep their rule order.
        return res.sortedByDescending { it.ves }
    }

    /** Подряд дней, когда день кончается в плюсе (от вчера назад). */
    fun dniVLimite(
        ops: List<Operaciya>, seg: LocalDate, dni: List<Int>,
        plan: Long, kopit: Long,
    ): Int {
        // Starts from yesterday, since today is not finished, and walks backwards.
        var den = seg.minusDays(1)
        var n = 0
        while (n < 60) {
            // Recomputes the budget with each past day treated as "today", using the same
            // operation list.
            val r = Byudzhet.poschitat(ops, den, dni, plan, kopit)
            // The streak ends at the first day whose allowance is missing or negative.
            if (r.mozhno == null || r.mozhno < 0) break
            if (den.isBefore(r.period.nachalo)) break
            n++
            den = den.minusDays(1)
            // Stops once the day leaves the pay period that contains seg. For example, if the
            // period starts on the 5th and seg is the 8th, days 7, 6 and 5 are counted and the
            // walk stops at the 4th.
            if (den.isBefore(Byudzhet.period(seg, dni).nachalo)) break
        }
        return n
    }

    /** Категории, для которых пользователь попросил тишины. */
    fun zaglusheno(c: Context): Set<String> =
        prefs(c).getStringSet("insayt_tikho", emptySet()) ?: emptySet()

    /**
     * Writes a new set with the category added. Muting an already muted category changes nothing.
     */
    fun zaglushit(c: Context, kat: String) =
        prefs(c).edit().putStringSet("insayt_tikho", zaglusheno(c) + kat).apply()

    /**
     * Removing a category that is not muted leaves the set unchanged.
     */
    fun vernut(c: Context, kat: String) =
        prefs(c).edit().putStringSet("insayt_tikho", zaglusheno(c) - kat).apply()

    /** Собрать советы целиком — всё, что читает экран. */
    fun dlyaEkrana(c: Context, seg: LocalDate = LocalDate.now()): List<Insayt> {
        val b = Baza.poluchit(c)
        val dni = Nastroyki.dniZarplaty(c)
        val per = Byudzhet.period(seg, dni)
        // The forecast uses operations from the start of the current pay period up to seg.
        val raschet = Byudzhet.poschitat(
            b.zaDni(per.nachalo, seg), seg, dni,
            Nastroyki.dohodPlan(c), Nastroyki.kopit(c),
        )
        // Only subscriptions without a cancellation count.
        val podpiski = Podpiski.vse(c).filter { it.otmenena == null }
        val zaglushennye = zaglusheno(c)
        // Без ИП, операций по проектам и заглушённых категорий.
        val vzglyad = Itogi.poUmolchaniyu(c)
        fun lichnye(v: List<Operaciya>) = v.filter { op ->
            Itogi.uchityvat(op, vzglyad)
                && op.koshelek != "ip"
                && op.proekt.isEmpty()
                && op.kategoriya !in zaglushennye
        }
        // This month means the calendar month from the 1st to seg, not the pay period.
        val etotMesyac = lichnye(b.zaDni(seg.withDayOfMonth(1), seg))
        // Takes the three full calendar months before this one and drops any month with fewer than
        // 15 operations. As a result, sobrat averages only over months with enough data.
        val proshlye = lichnye(
            b.zaDni(seg.withDayOfMonth(1).minusMonths(3), seg.withDayOfMonth(1).minusDays(1))
        )
            .groupBy { YearMonth.from(it.den) }
            .filterValues { it.size >= 15 }
            .values.flatten()
        // The sum is the total monthly cost of the active subscriptions, and the count is how many
        // there are.
        val vMesyac = podpiski.sumOf { Podpiski.vMesyac(it) }
        return sobrat(
            etotMesyac, proshlye, seg, raschet,
            vMesyac to podpiski.size,
            dniVLimite(b.zaDni(per.nachalo, seg), seg, dni, Nastroyki.dohodPlan(c), Nastroyki.kopit(c)),
            ton(c),
        )
    }

    // ---------------------------------------------------------------
    //  Вечерний совет — одно уведомление; один и тот же совет
    //  не чаще раза в неделю.
    // ---------------------------------------------------------------

    fun vecherom(c: Context) {
        // На Android до 13 разрешение не нужно — шлём как есть.
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val sejchas = LocalDate.now()
        val p = prefs(c)
        // Stored as "kod@date" entries joined by "|". Pieces without "@" are ignored, and dates
        // use the ISO form of LocalDate.
        val byli = (p.getString("sovet_byli", "") ?: "")
            .split("|").filter { it.contains("@") }
            .associate { it.substringBefore("@") to LocalDate.parse(it.substringAfter("@")) }

        // Picks the heaviest tip that was never shown or was last shown seven or more days ago. If
        // there is none, nothing is saved or posted.
        val sovet = dlyaEkrana(c, sejchas).firstOrNull { v ->
            byli[v.kod]?.let { it.plusDays(7).isBefore(sejchas) || it.plusDays(7).isEqual(sejchas) } ?: true
        } ?: return

        // Помним даты показа только за последние 30 дней.
        val svezhie = byli.filterValues { it.plusDays(30).isAfter(sejchas) }
        // Entries shown exactly 30 days ago are dropped. The chosen tip's entry is replaced with
        // today's date.
        p.edit().putString("sovet_byli",
            (svezhie + (sovet.kod to sejchas)).entries.joinToString("|") { "${it.key}@${it.value}" }
        ).apply()

        Uvedomleniya.kanal(c)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code. Tapping opens the main activity with the "mesyac" tab extra.
        val nazhatie = PendingIntent.getActivity(
            c, 600_000,
            Intent(c, GlavnayaActivity::class.java).putExtra("vkladka", "mesyac"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val uvedomlenie = Notification.Builder(c, "banki")
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("${sovet.emoji} Совет дня")
            .setContentText(sovet.tekst)
            .setStyle(Notification.BigTextStyle().bigText(sovet.tekst))
            .setContentIntent(nazhatie)
            .setAutoCancel(true)
            .build()
        // The notification id is always the same, so a new tip replaces the previous one if it is
        // still shown.
        c.getSystemService(NotificationManager::class.java)!!.notify(600_000, uvedomlenie)
    }
}
