/*
 * Answers short spoken money questions from recorded operations. otvetit normalizes the text and
 * returns null unless it starts like a question. It then checks topics in a fixed order:
 * subscriptions, whether money lasts until payday, income, and finally spending. The payday answer
 * comes from the raschet callback. The income and spending answers first pick a date range with
 * period, load operations through operacii, and turn kopeck totals into words with summaSlovami.
 * Each callback is invoked only when its branch is reached.
 */
package ru.valrevia.dengi

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Быстрые ответы на вопросы словом: «сколько потратил на еду», «хватит ли до зарплаты».
 * Считает из операций.
 */
object Komandy {

    /**
     * Lowercases, maps ё to е, turns ?!., into spaces and collapses runs of whitespace, so
     * "Сколько   потратил?" becomes "сколько потратил".
     */
    private fun norm(t: String): String =
        t.lowercase().replace('ё', 'е').replace(Regex("[?!.,]")," ").replace(Regex("\\s+")," ").trim()

    /**
     * Matches only at the start of the normalized text, allowing one leading "а"; otvetit passes
     * text that is already normalized, and normalizing it again changes nothing.
     */
    fun etoVopros(t: String): Boolean =
        Regex("^(а\\s+)?(сколько|какие|какая|какой|что с|покажи|скажи|хватит ли|хватит)").containsMatchIn(norm(t))

    /** (период, подпись) */
    fun period(t: String, seg: LocalDate): Pair<Pair<LocalDate, LocalDate>, String> = when {
        // Branches are tried in order, so the first keyword found wins; with no match the range is
        // the current month up to seg.
        t.contains("вчера") -> (seg.minusDays(1) to seg.minusDays(1)) to "вчера"
        t.contains("сегодня") -> (seg to seg) to "сегодня"
        Regex("прошл\\S* недел").containsMatchIn(t) -> {
            // For a Wednesday, previousOrSame gives the Monday two days back, and minusWeeks moves
            // to the Monday before it, so the range is that full Monday-to-Sunday week.
            val m = seg.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1); (m to m.plusDays(6)) to "на прошлой неделе"
        }
        t.contains("недел") -> {
            val m = seg.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); (m to seg) to "на этой неделе"
        }
        Regex("прошл\\S* месяц").containsMatchIn(t) -> {
            // Moving to day 1 before subtracting a month keeps the start valid, and lengthOfMonth
            // then gives that month's real last day.
            val m = seg.withDayOfMonth(1).minusMonths(1); (m to m.withDayOfMonth(m.lengthOfMonth())) to "в прошлом месяце"
        }
        t.contains(" год") || t.contains("за год") -> (seg.withDayOfYear(1) to seg) to "в этом году"
        else -> (seg.withDayOfMonth(1) to seg) to "в этом месяце"
    }

    private fun rub(kop: Long): String = summaSlovami(kop)

    /** Ответ или null, если это не вопрос или вопрос не распознан. podpiski — список строк о подписках. */
    fun otvetit(tekst: String, seg: LocalDate,
                operacii: (LocalDate, LocalDate) -> List<Operaciya>,
                raschet: () -> Raschet,
                podpiski: () -> List<String> = { emptyList() }): String? {
        // All keyword checks below use this normalized text.
        val t = norm(tekst)
        if (!etoVopros(t)) return null

        // --- подписки ---
        if (t.contains("подписк")) {
            val sp = podpiski()
            return if (sp.isEmpty()) "Подписок пока не нашёл. Они появятся, когда одинаковое списание придёт второй раз."
                   else "Подписки: " + sp.joinToString("; ") + "."
        }

        // --- хватит ли до зарплаты ---
        val hvatit = (t.contains("можно") || t.contains("хватит") || (t.contains("зарплат") && !t.contains("заработ")
            && !t.contains("пришло") && !t.contains("зарплата пришла")))
        // True for "можно" or "хватит", or for "зарплат" when the text is not about salary
        // received, so "зарплата пришла" falls through to the income branch.
        if (hvatit) {
            val r = raschet()
            // A null mozhno ends the branch with a request for income, whatever the other fields
            // hold.
            val mozh = r.mozhno ?: return "Пока не знаю ваш доход. Скажите, например: «зарплата пришла 80 тысяч», или укажите доход во вкладке «Ещё»."
            val doZp = "До зарплаты ${dney(r.dneyOstalos)}"
            return when {
                // Mentioning salary or "хватит" gives the balance plus forecast; other phrasings,
                // such as "можно", give today's allowance, and a null ostatok is shown as zero.
                t.contains("зарплат") || t.contains("хватит") -> {
                    val o = r.ostatok ?: 0L
                    val osl = if (o >= 0) "Осталось ${rub(o)}." else "Не хватает ${rub(-o)}."
                    val prog = r.prognoz?.let { p ->
                        if (p >= 0) " При нынешнем темпе к зарплате останется примерно ${rub(p)}." else " При нынешнем темпе не хватит примерно ${rub(-p)}."
                    } ?: ""
                    "$doZp. $osl$prog"
                }
                mozh >= 0 -> "Сегодня можно примерно ${rub(mozh)}. $doZp."
                else -> "Сегодня уже перерасход на ${rub(-mozh)}. Ничего страшного: остаток разделится на оставшиеся дни."
            }
        }

        val (range, sloval) = period(t, seg)
        val ops = operacii(range.first, range.second)

        // --- доходы ---
        if (Regex("заработ|доход|получил|пришло|зарплата пришла").containsMatchIn(t)) {
            // Only operations flagged as income are summed, and a total of zero is reported as
            // nothing recorded.
            val s = ops.filter { it.dohod }.sumOf { it.summa }
            return if (s == 0L) "Доходов $sloval не записано." else "Доходы $sloval — ${rub(s)}."
        }

        // --- траты ---
        if (Regex("потратил|потрачено|ушло|расход|трат").containsMatchIn(t)) {
            // тема: «на <слово>»
            val tema = Regex("\\sна\\s+(?!этой\\s|этом\\s|прошл)(.+?)(\\s+(в|за|на)\\s+(этом|этой|прошл|месяц|недел|год)|\\s+(вчера|сегодня)|$)")
                .find(" $t")?.groupValues?.get(1)?.trim()

            // From "потратил на еду в этом месяце" the tema regex captures "еду", stopping before
            // the period words or at the end.
            val rashody = ops.filter { !it.dohod }

            if (!tema.isNullOrBlank()) {
                // Category lookup goes through Kategorii.uznat unless it returns "Прочее", then
                // through a category name starting with tema's first four letters; if neither
                // matches, descriptions are searched for tema's first five letters.
                val cat = Kategorii.uznat(tema, false)?.takeIf { it != "Прочее" }
                val kat = cat ?: Kategorii.RASHODY.firstOrNull { it.nazvanie.lowercase().startsWith(tema.take(4)) }?.nazvanie
                val that = kat?.let { k -> rashody.filter { it.kategoriya == k } }
                    ?: rashody.filter { it.opisanie.lowercase().replace('ё','е').contains(tema.take(5)) }
                val s = that.sumOf { it.summa }
                val name = kat?.lowercase() ?: tema
                return if (s == 0L) "На $name $sloval трат нет."
                else "На $name $sloval — ${rub(s)}, покупок: ${that.size}."
            }

            // вообще: разбивка
            val vsego = rashody.sumOf { it.summa }
            if (vsego == 0L) return "Расходов $sloval не записано."
            // The category with the largest summed spending is named, and when totals are equal
            // maxByOrNull keeps the first one reached.
            val top = rashody.groupBy { it.kategoriya }
                .mapValues { it.value.sumOf { o -> o.summa } }
                .maxByOrNull { it.value }
            val big = top?.let { " Больше всего — ${it.key.lowercase()}, ${rub(it.value)}." } ?: ""
            return "Расходы $sloval — ${rub(vsego)}.$big"
        }
        // A question that matches none of the topics gets null.
        return null
    }
}
