package ru.valrevia.dengi

/**
 * Числа в тексте.
 *
 *  1. [vCifry]: числительные словами → цифры («сто двадцать пять тысяч» → 125000).
 *  2. [dengi]: разговорные формы денег («полторы тысячи», «косарь», «сотка», «5к») → цифры.
 */
object Chisla {

    private val EDINICY: Map<String, Int> = mapOf(
        "ноль" to 0, "один" to 1, "одна" to 1, "одну" to 1, "два" to 2, "две" to 2,
        "три" to 3, "четыре" to 4, "пять" to 5, "шесть" to 6, "семь" to 7, "восемь" to 8,
        "девять" to 9,
    )

    private val DESYATKI: Map<String, Int> = mapOf(
        "десять" to 10,
        "одиннадцать" to 11, "двенадцать" to 12, "тринадцать" to 13, "четырнадцать" to 14,
        "пятнадцать" to 15, "шестнадцать" to 16, "семнадцать" to 17, "восемнадцать" to 18,
        "девятнадцать" to 19, "двадцать" to 20, "тридцать" to 30, "сорок" to 40,
        "пятьдесят" to 50, "шестьдесят" to 60, "семьдесят" to 70, "восемьдесят" to 80,
        "девяносто" to 90,
    )

    private val SOTNI: Map<String, Int> = mapOf(
        "сто" to 100, "двести" to 200, "триста" to 300,
        "четыреста" to 400, "пятьсот" to 500, "шестьсот" to 600, "семьсот" to 700,
        "восемьсот" to 800, "девятьсот" to 900,
    )

    /**
     * Числительные словами → цифры по правилам русского, числа друг за другом через пробел.
     * Ранги: сотни 3 / десятки 2 / единицы 1 и «тысяч…» (4).
     * Непонятное (имена, метки) пропускается как есть.
     */
    fun vCifry(tekst: String): String {
        val vyhod = ArrayList<String>()
        var nabor = 0L   // набранные тысячи
        var hvost = 0L   // число после тысяч
        // 9 is above every rank. It also lets a leading "тысяч…" start a number, because the
        // rank-4 check only blocks two multipliers in a row.
        var i = 9        // ранг последнего слова; 9 — числа ещё нет
        var naborIdet = false // идёт набор числа

        // Emits the number collected so far, if any, and resets all state. It is called before any
        // word that cannot continue the current number.
        fun ukr() {
            if (naborIdet) vyhod += (nabor + hvost).toString()
            nabor = 0; hvost = 0; i = 9; naborIdet = false
        }

        // Any run of whitespace, line breaks included, comes out as a single space.
        for (slovo in tekst.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val s = slovo.replace('ё', 'е')
            val edinica = EDINICY[s]
            val desyatok = DESYATKI[s]
            val sotnya = SOTNI[s]
            // 0 means the word is not a numeral.
            val rang = if (sotnya != null) 3 else if (desyatok != null) 2 else if (edinica != null) 1 else 0

            when {
                rang > 0 -> {
                    val znachenie = (sotnya ?: desyatok ?: edinica!!).toLong()
                    if (naborIdet) {
                        // ранг не ниже прежнего — начинается новое число
                        if (rang >= i) ukr()
                        // после «-надцать» меньший разряд уже не прибавляется
                        else if (i == 2 && hvost % 100 in 10..19) ukr()
                    }
                    // Ranks must fall within one number, so "сто двадцать пять" adds 100+20+5 =
                    // 125.
                    hvost += znachenie
                    i = rang
                    naborIdet = true
                }
                // «тысяч…» — множитель; «X тысяч» после цифр и «полторы/полтора/с половиной тысяч»
                // остаются как есть для [dengi].
                s.startsWith("тысяч") && i != 4 && (naborIdet || vyhod.lastOrNull().let { prev ->
                    !(prev != null && prev.matches(Regex("\\d+(?:[.,]\\d+)?"))) &&
                        prev !in setOf("полторы", "полтора", "половиной")
                }) -> {
                    // A bare "тысяча" with nothing before it counts as one thousand, so "тысяча
                    // двести" gives 1000+200 = 1200. "сто двадцать пять тысяч" gives 125·1000 =
                    // 125000.
                    nabor += (if (naborIdet) hvost else 1L) * 1000
                    hvost = 0
                    i = 4
                    naborIdet = true
                }
                else -> {
                    ukr()
                    // The word is passed through lowercased, with "ё" kept, since only the lookup
                    // key is normalized.
                    vyhod += slovo // имя/метка/непонятное — пропускаем как есть
                }
            }
        }
        // Flushes a number that ends the text.
        ukr()
        return vyhod.joinToString(" ")
    }

    /**
     * Разговорные формы денег → цифры:
     *  «полторы тысячи» → 1500, «X с половиной тысяч» → X·1000+500, «полтинник» → 50,
     *  «сотка/сотку/сотки/сотню» → 100, «косарь» → 1000, «тыща/тыщи» → «тысяч»,
     *  «X тысяч»/«X тыс»/«Xк» → X·1000, «350 000» → «350000».
     */
    fun dengi(tekst: String): String {
        // No-break and narrow no-break spaces become plain ones, so "350 000" written with them
        // still joins in the last step.
        var t = tekst.lowercase().replace('ё', 'е').replace('\u00A0', ' ').replace('\u202F', ' ')
        // The padding lets every \s-anchored pattern match at the very start and end. Steps run in
        // order: "тыща" becomes "тысяч" before the "X тысяч" step, so "5 тыщ" gives 5000.
        t = " $t "
        // «полторы/полтора тысячи» → 1500
        t = t.replace(Regex("""\sполтор[аы]\s+тысяч\S*"""), " 1500 ")
        // «X с половиной тысяч» → X*1000+500
        t = Regex("""\s(\d+)\s+с\s+половиной\s+тысяч\S*""").replace(t) { m ->
            " " + (m.groupValues[1].toLong() * 1000 + 500) + " "
        }
        // «полтинник» → 50
        t = t.replace(Regex("""\sполтинник\S*"""), " 50 ")
        // «сотка/сотку/сотки/сотню» (только между пробелами, чтобы не трогать «сотками» в текстах)
        t = Regex("""\sсот(к[аиуе]|ню|н[яи])(?=\s)""").replace(t, " 100 ")
        // «косарь» → 1000
        t = t.replace(Regex("""\sкосар\S*"""), " 1000 ")
        // «тыща/тыщи/тыщу/тыще/тыщ» отдельным словом → «тысяч»
        t = t.replace(Regex("""\sтыщ[аиуе]?(?=\s)"""), " тысяч ")
        // «X тысяч», «X тыс.», «Xк» → X*1000
        t = Regex("""\s(\d+(?:[.,]\d+)?)(?:\s*(?:тысяч\S*|тыс\.?)|к)(?=\s)""").replace(t) { m ->
            val v = m.groupValues[1].replace(',', '.').toDouble()
            // "1,5к" gives 1.5·1000 = 1500. A fractional result such as "0,0005к" keeps its
            // decimal form, 0.5.
            val r = v * 1000
            " " + (if (r % 1.0 == 0.0) r.toLong().toString() else r.toString()) + " "
        }
        // Разделитель тысяч пробелом: «350 000» → «350000», «1 000 000» → «1000000».
        t = Regex("""(?<=\s)(\d{1,3})((?:\s\d{3})+)(?=[\s.,])""").replace(t) { m ->
            m.groupValues[1] + m.groupValues[2].replace(" ", "")
        }
        // Collapses the spaces left by replacements and drops the padding.
        return t.replace(Regex("\\s+"), " ").trim()
    }
}
