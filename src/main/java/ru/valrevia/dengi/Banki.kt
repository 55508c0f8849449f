/*
 * Turns the text of a bank notification or SMS into structured records: the amount in kopecks,
 * whether it is income, the recipient, the card, the kind of operation, the category and the
 * account balance. Every entry point (razobrat, vozvratObeshchan, komissiya, budushchee) first
 * joins the body and the title, normalizes them, and then runs the shared patterns and helpers
 * over that one string. razobrat collects every SUMMA match and sets aside balances with
 * etoOstatok. It then picks the operation amount and decides the direction from the sign or from
 * glavnoe, and finds the recipient through poluchatel's chain of fallbacks. Finally it derives the
 * kind and the category, the latter through kategoriya and Kategorii.uznat. The object holds no
 * mutable state, and its patterns are compiled once when the object is first used.
 */
package ru.valrevia.dengi

/**
 * Вся логика разбора банковских сообщений: по тексту уведомления или СМС
 * находим сумму, направление, получателя, карту, вид операции и категорию.
 */
object Banki {

    private const val NACHALO = ""
    private const val VALYUTY = ""

    /** Пакеты приложений банков и названия банков. */
    val PAKETY: Map<String, String> = mapOf(
        "ru.sberbankmobile" to "",
        "ru.sberbank.sbbol" to "",
        "ru.sberbank.spasibo" to "",
        "com.idamob.tinkoff.android" to "",
        "ru.tinkoff.mb" to "",
        "" to "",
        "ru.vtb24.mobilebanking.android" to "",
        "" to "",
        "ru.alfabank.mobile.android" to "Альфа-Банк",
        "" to "Альфа-Банк",
        "com.yandex.bank" to "Яндекс Банк",
        "ru.raiffeisenmobile.android" to "",
        "com.raiffeisenmobile.android" to "",
        "ru.gazprombank.android.mobilebank.app" to "",
        "ru.gazprombank.android.mobilebank" to "",
        "ru.sovcomcard.halva.v1" to "",
        "ru.sovcombank.app" to "",
        "" to "МТС Банк",
        "" to "МТС Банк",
        "" to "МТС Банк",
        "ru.letobank.Prometheus" to "Почта Банк",
        "ru.pochtabank.android" to "Почта Банк",
        "" to "ЮMoney",
        "ru.yandex.money" to "ЮMoney",
        "ru.ozon.fintech.finance" to "Озон Банк",
        "" to "",
        "ru.psbank.online" to "",
        "ru.rosbank.android" to "",
        "ru.uralsib.mb" to "",
        "ru.akbars.mobile" to "Ак Барс",
        "ru.wildberries.bank" to "",
    )

    /** Банки, которые шлют СМС: отправитель → банк. */
    val SMS_OT: Map<String, String> = mapOf(
        "900" to "",
        "sberbank" to "",
        "sber" to "",
        "tinkoff" to "",
        "t-bank" to "",
        "tbank" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "alfa-bank" to "Альфа-Банк",
        "alfabank" to "Альфа-Банк",
        "yandexbank" to "Яндекс Банк",
        "yandex bank" to "Яндекс Банк",
        "raiffeisen" to "",
        "telecard" to "",
        "gazprombank" to "",
        "sovcombank" to "",
        "halva" to "",
        "" to "МТС Банк",
        "" to "МТС Банк",
        "" to "МТС Банк",
        "pochtabank" to "Почта Банк",
        "yoomoney" to "ЮMoney",
        "ozonbank" to "Озон Банк",
        "ozon bank" to "Озон Банк",
        "" to "",
        "" to "",
        "psbank" to "",
        "rosbank" to "",
        "uralsib" to "",
        "akbars" to "Ак Барс",
        "otkritie" to "",
    )

    // --- Признаки ---

    private val NE_OPERACIYA = Regex("")

    /**
     * Gate for budushchee: if the normalized text has no match, that method returns null.
     */
    private val BUDUSHCHEE = Regex("")

    /**
     * Groups used throughout: 1 is the optional sign, 2 is the whole rubles with spaces or commas
     * as thousands separators, 3 is the fractional part, and 4 is the currency text.
     */
    private val SUMMA = Regex("")

    /**
     * Tested only against the 30 characters just before an amount; a match marks that amount as a
     * balance, not the operation.
     */
    private val OSTATOK_PERED = Regex("")

    /**
     * Group 1 holds the card number; razobrat keeps only its last four characters.
     */
    private val KARTA = Regex("")

    /**
     * glavnoe searches both income and expense words together, so which pattern matches first in
     * the text decides the direction.
     */
    private val DOHOD_SLOVA = Regex("")
    private val RASHOD_SLOVA = Regex("")

    /**
     * A match takes the first branch of the kind choice in razobrat, ahead of withdrawal, credit
     * and transfer checks.
     */
    private val SVOI = Regex("")

    /**
     * Checked only for expenses; it yields kind kredit, which kategoriya maps to "Кредиты и
     * долги".
     */
    private val KREDIT = Regex("")

    /**
     * Used twice in vozvratObeshchan: as the gate, and again to blank the phrase out of the tail
     * before the creditor name is read.
     */
    private val VOZVRAT_OBESHCHAN = Regex("")

    /**
     * Blanked out of the text after the amount before it is cleaned into a recipient name.
     */
    private val KESHBEK_PRIPISKA = Regex("")

    // Собственное название банка в конце имени — не имя получателя, снимаем его.
    private val BANK_V_KONCE = Regex(
        "(?iu)(?<=\\S)[.\\s]+(?:т-банк|тинькофф|сбербанк|сбер|втб|альфа-банк|альфа банк" +
            "|озон банк|ozon банк|ozon bank|яндекс банк|газпромбанк|райффайзен\\S*|совкомбанк" +
            "|мтс банк|почта банк|юmoney|россельхозбанк|псб|росбанк|уралсиб|ак барс|wb банк)\\.?$"
    )

    // --- Справочники ---

    /** Банк по имени приложения или отправителя. */
    fun uznatPoImeni(imya: String): String? {
        // A non-breaking hyphen is turned into a plain one so hyphenated keywords such as t-bank
        // still match.
        val s = imya.lowercase().replace('\u2011', '-')
        // Branches are tried top to bottom and the first hit wins, so a name containing keywords
        // of two banks gets the earlier one.
        return when {
            "" in s || "sber" in s -> ""
            "" in s || "t-bank" in s || "" in s || "tinkoff" in s
                || s == "" -> ""
            "" in s || "" in s -> ""
            "" in s || "alfa" in s -> "Альфа-Банк"
            "яндекс банк" in s || "яндекс пэй" in s || "yandex bank" in s -> "Яндекс Банк"
            "" in s || "raiffeisen" in s -> ""
            "" in s -> ""
            "" in s || "" in s -> ""
            "мтс банк" in s || "мтс деньги" in s || "" in s -> "МТС Банк"
            "почта банк" in s -> "Почта Банк"
            "юmoney" in s || "yoomoney" in s || "" in s -> "ЮMoney"
            "озон банк" in s || "" in s || "ozon bank" in s -> "Озон Банк"
            "" in s -> ""
            s == "" || s.startsWith("") || "" in s -> ""
            "" in s -> ""
            "" in s -> ""
            "ак барс" in s -> "Ак Барс"
            "" in s || "вб банк" in s -> ""
            else -> null
        }
    }

    /**
     * Unlike uznatPoImeni this is an exact key lookup in SMS_OT, with no substring search; an
     * unknown sender gives null.
     */
    fun bankSms(otpravitel: String): String? {
        val o = otpravitel.trim().lowercase().replace('\u2011', '-')
        return SMS_OT[o]
    }

    // --- Разбор ---

    // Невидимые символы и неразрывные пробелы — ловушки для простых
    // регулярных выражений. Приводим к обычным пробелам и дефисам.
    fun normalizovat(t: String): String = t
        .replace('\u00a0', ' ').replace('\u202f', ' ').replace('\u2009', ' ').replace('\u2007', ' ')
        .replace('\u2011', '-').replace('\u2010', '-').replace('\u2212', '-').replace('\u2013', '-')
        .replace("", " - ").replace("", " + ")
        .replace(Regex(""), " ")
        .trim()

    /** Тело и заголовок проверяем вместе, как один текст. */
    fun neOperaciya(tekst: String, zagolovok: String): Boolean =
        NE_OPERACIYA.containsMatchIn(normalizovat(tekst + "" + zagolovok))

    // Что сообщение значит на самом деле, по самому выразительному маркеру —
    // кто упомянут раньше, тот и главный. Возвращаем и само слово.
    private fun glavnoe(polnyy: String): Pair<String, Boolean>? =
        (DOHOD_SLOVA.findAll(polnyy).map { it to true } + RASHOD_SLOVA.findAll(polnyy).map { it to false })
            .minWithOrNull(
                compareBy<Pair<MatchResult, Boolean>> { it.first.range.first }
                    .thenByDescending { it.first.value.length }
            )
            ?.let { it.first.value.lowercase() to it.second }

    // Сумму храним в копейках. Если в дроби одна цифра —
    // она означает десятки копеек, а не единицы.
    private fun kopeyki(m: MatchResult): Long {
        // Separators are stripped before toLong, so group 2 must reduce to digits only, or toLong
        // throws NumberFormatException; for "1 234" this gives 123400.
        val rubli = m.groupValues[2].replace(" ", "").replace(",", "").toLong() * 100
        val hvost = m.groupValues[3]
        // Example: group 2 "12" with group 3 "5" gives 1200 + 50 = 1250, while group 3 "05" gives
        // 1200 + 5 = 1205.
        return rubli + when (hvost.length) {
            0 -> 0L
            1 -> hvost.toLong() * 10
            else -> hvost.toLong()
        }
    }

    // Приводим обозначение валюты к единой записи; незнакомое оставляем как есть.
    private fun valyuta(v: String): String = when {
        v.startsWith("") || v.startsWith("") || v.startsWith("") ||
            v == "" || v == "" -> ""
        v == "" -> ""
        v == "\$" -> ""
        else -> v
    }

    /**
     * Returns null for a non-operation text, for text with no amount, when every amount is a
     * balance, or when the chosen amount is zero.
     */
    fun razobrat(tekst: String, zagolovok: String, bank: String): Raspoznano? {
        // The body and the title are parsed as one string, so any pattern can match across both.
        val polnyy = normalizovat(tekst + "" + zagolovok)
        // Не операция — не разбираем.
        if (NE_OPERACIYA.containsMatchIn(polnyy)) return null

        // vseSummy keeps balances because the balance is looked up in it further down; vse holds
        // only candidate operation amounts.
        val vseSummy = SUMMA.findAll(polnyy).toList()
        if (vseSummy.isEmpty()) return null
        val vse = vseSummy.filter { !etoOstatok(polnyy, it) }
        // Сначала сумма со знаком, иначе первая.
        var m = vse.firstOrNull { it.groupValues[1].isNotBlank() } ?: vse.firstOrNull() ?: return null
        var valuta = valyuta(m.groupValues[4])
        // Если сразу после суммы стоит сумма в основной валюте — берём её.
        if (valuta != "") {
            val poslePos = m.range.last + 1
            // The replacement must start within 15 characters after the first amount: if m ends at
            // index 20, a match starting at 21 to 35 qualifies, and it then replaces both the
            // amount and its currency.
            vse.firstOrNull { valyuta(it.groupValues[4]) == "" && it.range.first in poslePos..(m.range.last + 15) }
                ?.let { m = it; valuta = "" }
        }
        val summaKop = kopeyki(m)
        // A zero amount such as "0,00" ends parsing here.
        if (summaKop <= 0) return null

        val znak = m.groupValues[1].trim()
        // glavnoe takes the earliest match among income and expense words, and at the same start
        // the longer match wins. An income word at index 10 beats an expense word at index 40.
        val glavnoe = glavnoe(polnyy)
        val slovo = glavnoe?.first ?: ""
        // Знак (- или +) сильнее слов, а слова — запасной вариант, когда знака нет.
        val dohod = when {
            znak == "+" -> true
            znak == "-" -> false
            // With no sign and no keyword the message is treated as an expense.
            glavnoe != null -> glavnoe.second
            else -> false
        }

        // When no card is found the field is an empty string, not null.
        val karta = (KARTA.find(polnyy)?.groupValues?.get(1) ?: "").takeLast(4)
        // Declared var because a cashback operation clears it after the category is chosen.
        var poluchatel = poluchatel(polnyy, m, zagolovok)
        val keshbek = Regex("").containsMatchIn(polnyy)

        // Every expense and every cashback message goes through the classification below; other
        // incomes enter it only when the test on slovo passes, and otherwise they become
        // zachislenie.
        val vid = if (!dohod || (!slovo.startsWith("") && !slovo.startsWith("")) || keshbek) {
            // Order matters: the first true branch wins. The last fallbacks are pokupka for
            // expenses and zachislenie for incomes.
            when {
                SVOI.containsMatchIn(polnyy) -> ""
                dohod && Regex("").containsMatchIn(polnyy) -> "zachislenie"
                !dohod && Regex("").let { it.containsMatchIn(polnyy) || it.containsMatchIn(slovo) } -> "snyatie"
                !dohod && KREDIT.containsMatchIn(polnyy) -> "kredit"
                dohod && (slovo.startsWith("") || slovo.startsWith("")) -> ""
                dohod && keshbek -> "keshbek"
                Regex("").containsMatchIn(slovo) ||
                    (Regex("").containsMatchIn(polnyy) && !Regex("").containsMatchIn(slovo)) -> "perevod"
                !dohod -> "pokupka"
                else -> "zachislenie"
            }
        } else {
            "zachislenie"
        }

        // The category is computed from the recipient before cashback clears it.
        val kategoriya = kategoriya(vid, dohod, poluchatel, polnyy)
        if (vid == "keshbek") poluchatel = ""

        // Остаток на счёте, в копейках, со знаком.
        val ostatokM = vseSummy.firstOrNull { etoOstatok(polnyy, it) && valyuta(it.groupValues[4]) == "" &&
            !Regex("").containsMatchIn(polnyy.substring(0, it.range.first).takeLast(30)) }
        val ostatok = ostatokM?.let {
            val k = kopeyki(it)
            // Only an explicit minus makes the balance negative: "-1 500,00" gives -150000
            // kopecks.
            if (it.groupValues[1].trim() == "-") -k else k
        }

        // bank is passed through unchanged from the caller.
        return Raspoznano(summaKop, dohod, poluchatel, karta, vid, kategoriya, bank, valuta, ostatok)
    }

    // Число — остаток по счёту, а не сумма операции: смотрим текст до и после числа.
    private fun etoOstatok(s: String, m: MatchResult): Boolean {
        // The window is 30 characters before the number and 8 after it; near the text's ends take
        // and takeLast just return what is there.
        val pered = s.substring(0, m.range.first).takeLast(30)
        val posle = s.substring(m.range.last + 1).take(8)
        // The pattern after the number counts only for unsigned amounts, so a signed amount is
        // never a balance through that branch.
        return OSTATOK_PERED.containsMatchIn(pered) ||
            (Regex("").containsMatchIn(posle) && m.groupValues[1].isBlank())
    }

    /** Возврат обещанного платежа: сумма и имя кредитора (если видно). */
    fun vozvratObeshchan(tekst: String, zagolovok: String, bank: String): ObeshchanVozvrat? {
        // Returns null without the gate phrase, or when every amount is preceded by balance words.
        val polnyy = normalizovat(tekst + "" + zagolovok)
        if (!VOZVRAT_OBESHCHAN.containsMatchIn(polnyy)) return null
        // Первая сумма, которая не остаток.
        val m = SUMMA.findAll(polnyy)
            .firstOrNull { !OSTATOK_PERED.containsMatchIn(polnyy.substring(0, it.range.first).takeLast(30)) }
            ?: return null
        // Кредитора ищем после суммы, иначе — в заголовке.
        val tail = polnyy.substring(m.range.last + 1).substringBefore("")
        // The creditor is read from the text after the amount, with the gate phrase and card masks
        // removed before cleaning.
        var kred = chistoeImya(bezKarty(VOZVRAT_OBESHCHAN.replace(tail, " ")))
        if (kred.isEmpty()) {
            // The title is used only when it cleans to something non-empty and contains no amount.
            val iz = chistoeImya(normalizovat(zagolovok))
            kred = if (iz.isNotEmpty() && !SUMMA.containsMatchIn(iz)) iz else ""
        }
        return ObeshchanVozvrat(kopeyki(m), kred.ifEmpty { "" }, bank)
    }

    // --- Комиссия ---
    // Сумма комиссии из текста, в копейках; нет комиссии — 0.
    fun komissiya(tekst: String, zagolovok: String): Long {
        val s = normalizovat(tekst + "" + zagolovok)
        // Group 1 of the combined pattern is reread with SUMMA alone, so kopeyki gets SUMMA's own
        // group numbers rather than the shifted ones of the combined regex.
        val skobki = Regex("" + SUMMA.pattern + ")").find(s)?.groupValues?.get(1) ?: return 0L
        return SUMMA.find(skobki)?.let { kopeyki(it) } ?: 0L
    }

    // --- Будущие начисления ---
    fun budushchee(tekst: String, zagolovok: String, bank: String): Budushchee? {
        val polnyy = normalizovat(tekst + "" + zagolovok)
        // Without the BUDUSHCHEE gate there is no forecast, and null is returned.
        if (!BUDUSHCHEE.containsMatchIn(polnyy)) return null
        val m = SUMMA.findAll(polnyy)
            .firstOrNull { !OSTATOK_PERED.containsMatchIn(polnyy.substring(0, it.range.first).takeLast(30)) }
            ?: return null
        // The destination is tried in the whole text first, then only in the text after the
        // amount; if both fail it is empty.
        val kuda = Regex("").find(polnyy)?.groupValues?.get(1)
            ?: Regex("").find(polnyy.substring(m.range.last + 1))?.groupValues?.get(1)?.trim() ?: ""
        return Budushchee(kopeyki(m), chistoeImya(kuda), bank)
    }

    /**
     * Кому или откуда — сначала ищем в строке с суммой после неё,
     * затем по запасным путям, в конце — в заголовке.
     */
    private fun poluchatel(polnyy: String, m: MatchResult, zagolovok: String): String {
        // The amount's line is chosen by position. An amount after the first '║' belongs to the
        // second piece, otherwise to the first, and a missing second piece gives an empty string.
        val stroki = polnyy.split("").map { it.trim() }
        // Строка, в которой стоит сумма.
        val stroka = if (m.range.first > polnyy.indexOf('║') && polnyy.indexOf('║') >= 0)
            stroki.getOrElse(1) { "" } else stroki[0]
        // The sign is stripped so the amount can be located inside the line with substringAfter
        // and substringBefore.
        val summaTekst = m.value.trim().removePrefix("+").removePrefix("-").trim()
        // When the amount text is not found in the line, substringAfter returns "", so the first
        // attempt yields no name.
        val hvost = Regex("").split(stroka.substringAfter(summaTekst, ""))[0]
        var poluchatel = chistoeImya(bezKarty(KESHBEK_PRIPISKA.replace(hvost, " ")))
        // Текст с разделителями «;» — имя в части перед частью с суммой.
        if (poluchatel.isEmpty() && stroka.count { it == ';' } >= 2) {
            val chasti = stroka.split(*charArrayOf()).map { it.trim() }
            val nomer = chasti.indexOfFirst { summaTekst in it }
            chasti.getOrNull(nomer - 1)
                ?.takeIf { !Regex("").containsMatchIn(it) }
                ?.let { poluchatel = chistoeImya(it) }
        }
        // Имя перед суммой.
        if (poluchatel.isEmpty()) {
            // Text before the amount, with card masks removed, is searched for a name in group 1.
            Regex("").find(bezKarty(stroka.substringBefore(summaTekst)))
                ?.let { poluchatel = chistoeImya(it.groupValues[1]) }
        }
        // Имя после последней суммы.
        if (poluchatel.isEmpty()) {
            // Uses the last amount in the line, which can differ from m when the line holds
            // several.
            SUMMA.findAll(stroka).lastOrNull()
                ?.let { poluchatel = chistoeImya(bezKarty(stroka.substring(it.range.last + 1))) }
        }
        // Имя в другой строке.
        if (poluchatel.isEmpty()) {
            // Picks whichever line is not the amount's line.
            val drugaya = if (stroka == stroki[0]) stroki.getOrElse(1) { "" } else stroki[0]
            Regex("").find(drugaya.trim())
                ?.let { poluchatel = chistoeImya(bezKarty(it.groupValues[1])) }
        }
        // Запасной путь: имя из заголовка.
        if (poluchatel.isEmpty()) {
            // The title is taken whole (rezat = false), and only when it holds no amount and does
            // not fully match the rejection pattern.
            val t = normalizovat(zagolovok)
            if (t.isNotBlank() && !SUMMA.containsMatchIn(t) &&
                !Regex("").matches(t.trim())) {
                poluchatel = chistoeImya(t, rezat = false)
            }
        }
        // A bank name at the end is removed, case-insensitively, with the dots or spaces before it
        // and an optional final dot: "ООО Ромашка Сбербанк." becomes "ООО Ромашка". The lookbehind
        // keeps a name that is only a bank name.
        poluchatel = BANK_V_KONCE.replace(poluchatel, "").trim()
        return poluchatel
    }

    // Убираем маску карты целиком с родовым словом до неё и прочие номера.
    private fun bezKarty(s: String): String = s
        .replace(Regex("(?iu)(сч[её]т\\S*\\s+)?карт\\S*\\s+(?:МИР|MIR|VISA|MC|MASTERCARD|ECMC|MAESTRO|UNIONPAY)\\s*(\\*|••)?\\s?\\d{4}(?!\\d)"), " ")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")

    // Чистое короткое имя, не длиннее 40 символов.
    fun chistoeImya(s: String, rezat: Boolean = true): String {
        var r = Regex("").replace(s, "")
        // Cutting at " - " happens only with rezat, so a title passed with rezat = false keeps its
        // dashes.
        if (rezat) {
            r = r.substringBefore("").substringBefore(" - ")
        }
        r = r.substringBefore("")
        r = Regex("").replace(r, "")
        // When the whole remaining string matches this pattern, the name is rejected as empty.
        if (Regex("").matches(r)) return ""
        r = Regex("").replace(r, " ")
        r = Regex("").replace(r, "").trim()
        r = Regex("").replace(r, "")
        r = Regex("").replace(r, "")
        r = Regex("").replace(r, "").trim().trim(*charArrayOf())
        r = Regex("").replace(r, " ")
        // Висящий предлог в конце имени.
        r = Regex("\\s+(с|со|по|на)$").replace(r, "")
        // The length limit is applied last, so a 50-character result keeps its first 40
        // characters.
        return Regex("").replace(r, "").take(40)
    }

    // --- Категории ---
    private fun kategoriya(vid: String, dohod: Boolean, poluchatel: String, polnyy: String): String {
        // Checks run in order and the first match returns; kind decides first, then words in the
        // full text, then direction.
        if (vid == "snyatie") return ""
        if (vid == "keshbek" || vid == "") return "Возвраты и кешбэк"
        if (vid == "kredit") return "Кредиты и долги"
        if (dohod && Regex("").containsMatchIn(polnyy)) return "Кредит получен"
        if (!dohod && Regex("").containsMatchIn(polnyy)) return "Возврат залога"
        if (dohod && Regex("").containsMatchIn(polnyy)) return ""
        if (dohod && vid == "perevod") return "Подарки и переводы"
        // Other incomes are looked up in Kategorii with only the recipient and the income flag.
        if (dohod) return Kategorii.uznat(poluchatel, true)
        // An expense transfer becomes "Переводы людям" only when pohozheNaCheloveka accepts the
        // recipient; otherwise it falls through to the Kategorii lookup.
        if (vid == "perevod" && pohozheNaCheloveka(poluchatel)) return "Переводы людям"
        // For expenses the lookup text is the recipient plus a suffix chosen by a match in the
        // full text.
        return Kategorii.uznat("$poluchatel ${if (Regex("").containsMatchIn(polnyy)) "" else ""}", false)
    }

    /** Похоже ли имя на имя человека. */
    fun pohozheNaCheloveka(s: String): Boolean =
        Regex("").matches(s.trim())
}
