/*
 * Turns a free-form Russian phrase into a list of money-operation drafts (Chernovik). razobrat
 * pads punctuation and runs the phrase through Chisla.vCifry and Chisla.dengi. It then splits the
 * result on RAZDELITELI and glues pieces back together until each one holds an amount. odna turns
 * each piece into an amount in kopecks, an income flag, a category from Kategorii, a description
 * and a date resolved by den. A date named anywhere in the phrase applies to every piece that
 * names none of its own.
 */
package ru.valrevia.dengi

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Разбирает фразу с одной или несколькими денежными операциями.
 * Фраза делится на куски по разделителям из RAZDELITELI, каждый кусок становится черновиком.
 */
object RazborDeneg {

    /**
     * Income stems, matched as word prefixes after lowercasing and turning ё into е.
     */
    private val SLOVA_DOHODA = listOf(
        "зарплат", "зп", "аванс",
        "получил", "получила", "получили",
        "пришл", "пришел", "пришёл",
        "зачисл", "поступ", "доход",
        "премия", "премию",
        "кешбэк", "кэшбэк", "кешбек",
        "вернули", "возврат",
        "подарили", "подарил",
        // продал вещь и заработал — тоже приток
        "продал", "заработал",
        "перевели", "скинули", "прислал", "прислали",
        "чаевые", "чаевых",
        "получк"
    )

    /**
     * Expense stems; "вернул " ends with a space, so it must equal a whole word and the income
     * word "вернули" does not match it.
     */
    private val SLOVA_RASHODA = listOf(
        "потратил", "заплатил", "оплатил", "купил",
        "расход", "отдал", "перевел", "перевёл", "перевела", "скинул", "скинула",
        "вернул ", "минус"
    )

    /** Слова, которые убираются из описания: команды, слова операций, денежные единицы,
     *  дни и местоимения. */
    private val SLUZHEBNYE = Regex(
        "\\s(запиши|запишите|добавь|добавить|трата|траты|расход|доход|плюс|минус|" +
        "потратил[аи]?|заплатил[аи]?|оплатил[аи]?|получил[аи]?|пришл[аио]?|пришел|пришёл|" +
        "поступил[аио]?|зачислен[аоы]?|заработал[аи]?|" +
        "рубл\\S*|руб\\.?|р\\.?|₽|копе\\S*|коп\\.?|" +
        "сегодня|вчера|позавчера|у меня|мне|я)(?=\\s)"
    )

    /**
     * Regex fragments for weekday forms, tried in list order by den and stripped by odna.
     */
    private val DNI_NEDELI = listOf(
        "понедельник" to DayOfWeek.MONDAY, "вторник" to DayOfWeek.TUESDAY,
        "(?:среду|среда)" to DayOfWeek.WEDNESDAY, "четверг" to DayOfWeek.THURSDAY,
        "(?:пятницу|пятница)" to DayOfWeek.FRIDAY, "(?:субботу|суббота)" to DayOfWeek.SATURDAY,
        "воскресенье" to DayOfWeek.SUNDAY
    )

    /** Месяцы для дат вида «7 января», «5-го мая».
     *  Порядок важен: номер месяца — индекс + 1. */
    private val MESYACY = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )

    /** Сумма: рубли и необязательные копейки через точку или запятую. */
    private val SUMMA = Regex("(?<![\\d.,])(\\d+)(?:[.,](\\d{1,2}))?(?![\\d])")
    /** «400 рублей 50 копеек» — копейки записаны отдельно от рублей. */
    private val S_KOPEYKAMI = Regex("(?<![\\d.,])(\\d+)\\s*(?:руб\\S*|р\\.?|₽)\\s*(\\d{1,2})\\s*коп\\S*")

    /**
     * Разделители операций.
     */
    private val RAZDELITELI = Regex(
        "\\s(?:и|,|;|потом|затем|а также|а ещё|а еще|ещё|еще)\\s"
    )

    /**
     * For "кофе 200 и такси 300" this returns two drafts. For "хлеб и молоко 150" the first part
     * "хлеб" has no amount, so it is glued into the single draft "хлеб и молоко 150". If no part
     * holds an amount, the result is empty.
     */
    fun razobrat(fraza: String, segodnya: LocalDate = LocalDate.now()): List<Chernovik> {
        // Spaces are added around commas (only when whitespace or the end follows), semicolons and
        // plus signs, because RAZDELITELI needs whitespace on both sides and odna looks for " + ".
        // A decimal comma such as "400,50" is left intact.
        val ochishchennaya = fraza
            .replace(Regex(",(?=\\s|$)"), " , ")
            .replace(";", " ; ")
            .replace("+", " + ")
        val razbor = Chisla.dengi(Chisla.vCifry(ochishchennaya))
        val chasti = razbor.split(RAZDELITELI).map { it.trim() }.filter { it.isNotEmpty() && it != "," }
        // Склеиваем соседние части, пока в накопленном не найдётся сумма.
        val summy = mutableListOf<String>()
        var nakoplennoe = ""
        for (k in chasti) {
            nakoplennoe = if (nakoplennoe.isEmpty()) k else "$nakoplennoe и $k"
            if (estSumma(nakoplennoe)) { summy += nakoplennoe; nakoplennoe = "" }
        }
        // Остаток без суммы приклеиваем к последней операции.
        if (nakoplennoe.isNotEmpty()) {
            if (summy.isEmpty()) return emptyList()
            summy[summy.lastIndex] = summy.last() + " и " + nakoplennoe
        }
        // Дата, названная один раз, действует на всю фразу.
        val obshchiyDen = den(" $razbor ", segodnya)
        return summy.map { odna(it, segodnya, obshchiyDen) }
    }

    private fun estSumma(k: String): Boolean =
        // Числа из дат суммами не считаются
        SUMMA.findAll(bezDat(" $k ")).any()

    /**
     * Removes "7 января" or "5-го мая" style dates; callers pad the text, since the match needs
     * leading whitespace and a following space.
     */
    private fun bezDat(t: String): String =
        t.replace(Regex("\\s\\d{1,2}(?:го|-го)?\\s(${MESYACY.joinToString("|")})(?=\\s)"), " ")

    /**
     * Relative words win over weekday names, and weekday names win over day-month dates. If today
     * is Wednesday, "в понедельник" gives the Monday two days earlier, and "в среду" gives today.
     */
    private fun den(t: String, segodnya: LocalDate): LocalDate? = when {
        t.contains(" позавчера ") -> segodnya.minusDays(2)
        t.contains(" вчера ") -> segodnya.minusDays(1)
        t.contains(" сегодня ") -> segodnya
        else -> run {
            for ((nazvanie, denNedeli) in DNI_NEDELI) {
                if (Regex("\\s(в |во |на )?(прошл\\S* )?$nazvanie(?=\\s)").containsMatchIn(t))
                    // Названный день недели — сегодняшний или ближайший прошедший.
                    return if (segodnya.dayOfWeek != denNedeli)
                        segodnya.with(TemporalAdjusters.previous(denNedeli)) else segodnya
            }
            // Дата без года в будущем относится к прошлому году.
            Regex("\\s(\\d{1,2})(?:го|-го)?\\s(${MESYACY.joinToString("|")})(?=\\s)").find(t)
                ?.let { m -> runCatching { LocalDate.of(segodnya.year, MESYACY.indexOf(m.groupValues[2]) + 1, m.groupValues[1].toInt()) }
                    .getOrNull()?.let { if (it.isAfter(segodnya)) it.minusYears(1) else it } }
        }
    }

    private fun odna(kusok: String, segodnya: LocalDate, obshchiyDen: LocalDate?): Chernovik {
        val obertka = " $kusok "
        val dataIzTeksta = den(obertka, segodnya)
        // The piece's own date comes first, then the phrase-wide date, then today.
        val dataDnya = dataIzTeksta ?: obshchiyDen ?: segodnya
        // Dates and weekday names are removed before the amount search, so their digits are never
        // read as an amount.
        var tekst = bezDat(obertka)
        for ((nazvanie, _) in DNI_NEDELI) {
            tekst = tekst.replace(Regex("\\s(в |во |на )?(прошл\\S* )?$nazvanie(?=\\s)"), " ")
        }

        val sKopeykami = S_KOPEYKAMI.find(tekst)
        // «3 кофе по 150» — количество, что купили, и цена за штуку.
        val poCene = Regex("(?<![\\d.,])(\\d{1,3})\\s+(\\S+(?:\\s\\S+)?)\\s+по\\s+(\\d+)(?![\\d])").find(tekst)
        val kopeyki: Long
        val ostatok: String
        if (poCene != null) {
            // "3 кофе по 150" gives 3 × 150 × 100 = 45000 kopecks, and the item words "кофе" stay
            // in the remainder.
            kopeyki = poCene.groupValues[1].toLong() * poCene.groupValues[3].toLong() * 100
            ostatok = tekst.replaceRange(poCene.range, " ${poCene.groupValues[2]} ")
        } else if (sKopeykami == null) {
            val spisok = SUMMA.findAll(tekst).toList()
            // Предпочитаем сумму, за которой сразу идут рубли, иначе берём последнюю.
            val summa = spisok.firstOrNull {
                // Looks at the text right after each number for a rouble mark: in "на 2 человека
                // 500 р" the amount 500 is chosen.
                Regex("^\\s*(руб|р(?![\\p{L}])|₽)").containsMatchIn(tekst.substring(it.range.last + 1))
            } ?: spisok.last()
            // One kopeck digit counts as tens: "250,5" gives 25050 and "250,05" gives 25005.
            kopeyki = summa.groupValues[1].toLong() * 100 + summa.groupValues[2].let { if (it.isEmpty()) 0L else { val k = it.toLong(); if (it.length == 1) k * 10 else k } }
            ostatok = tekst.replaceRange(summa.range, " ")
        } else {
            val rubli = sKopeykami.groupValues[1].toLong() * 100
            // "400 рублей 50 копеек" gives 40000 + 50 = 40050.
            kopeyki = sKopeykami.groupValues[2].toLong() + rubli
            ostatok = tekst.replaceRange(sKopeykami.range, " ")
        }

        val nizhnij = ostatok.lowercase(Locale.ROOT).replace('ё', 'е')
        val slova = nizhnij.split(Regex("[\\s,.!?]+")).filter { it.isNotEmpty() }
        // Слово с пробелом на конце должно совпасть целиком, остальные проверяются как начало слова.
        val rashod = SLOVA_RASHODA.any { k -> if (k.endsWith(" ")) k.trim() in slova else slova.any { it.startsWith(k.replace('ё', 'е')) && it !in SLOVA_DOHODA } }
        val dohod = (" + " in nizhnij || "плюс" in slova) ||
            SLOVA_DOHODA.any { k -> slova.any { it.startsWith(k.replace('ё', 'е')) } }
        // The operation counts as income only when an income cue is present and no expense cue is;
        // an expense cue wins a conflict.
        val z = dohod && !rashod

        // Plus signs and standalone commas and semicolons are removed, and the text is padded,
        // because SLUZHEBNYE needs whitespace around each word.
        var s4 = (" " + ostatok.replace("+", " ").replace(Regex("\\s[,;]\\s"), " ") + " ").replace(Regex("\\s+"), " ")
        repeat(2) { s4 = SLUZHEBNYE.replace(s4, " ").replace(Regex("\\s+"), " ") }
        val bezSluzhebnyh = s4.trim()
            .replace(Regex("^(на|за|в|во)\\s+"), "")
            .replace(Regex("\\s+(и|на|за)$"), "")
            .trim()
        // When nothing is left after cleaning, the whole piece is used to pick the category.
        val kategoriya = Kategorii.uznat(bezSluzhebnyh.ifEmpty { kusok }, z)
        // An empty description is replaced by the category name; otherwise the description is
        // capitalized.
        val tekstOtveta = if (bezSluzhebnyh.isEmpty()) kategoriya
                          else bezSluzhebnyh.replaceFirstChar { it.uppercase() }
        return Chernovik(kopeyki, z, kategoriya, tekstOtveta, dataDnya, kusok.trim())
    }
}
