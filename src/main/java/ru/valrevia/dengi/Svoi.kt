/*
 * Recognizes the user's own transfers by building spellings of the stored full name and matching
 * them against operation descriptions. Matched operations are either hidden or turned into a pair:
 * a personal-wallet record plus an opposite record in the "ip" wallet. The name lives in the
 * "dengi" preferences under "moe_fio", and all records go through Baza. varianty must be built
 * from that name before etoYa, otMoegoIp or pochinka can match anything. pochinit is a one-year
 * cleanup: it applies pochinka's verdicts and then hides bank credits that were repaid right away.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/**
 * «Свои» — распознавание переводов самому себе:
 * - varianty/etoYa: варианты написания МОЕГО имени;
 * - ipPara / obespechitParu: пара «личная операция ⇄ запись в кошельке ИП»;
 * - pochinit: чистка операций за год (свои переводы, повторы, кредиты).
 */
object Svoi {
    /**
     * Prefix on syroe marking a guessed own transfer; ipPara and obespechitParu strip it when
     * confirming, and obespechitParu also uses it to pick the personal side.
     */
    const val METKA = "[свой перевод?] "
    const val VLOZHENIE = "Вложение собственника"
    const val VLOZHIL = "Вложил в ИП"

    // копилки и внутрибанковские переводы с/на свой договор
    val KOPILKA_TB = Regex("(?iu)инвесткопилк|копилк|внутрибанковск[а-яё]*\\s+перевод[а-яё]*\\s+(?:с|со|на)\\s+договор")

    // «внутренний перевод на/с/со [1234] договор…» — между своими договорами
    val MEZHDU_SVOIMI_TB = Regex("(?iu)^внутренн[а-яё]*\\s+перевод[а-яё]*\\s+(?:на|с|со)\\s+(?:\\d{4}\\s+)?договор")

    // перевод по номеру телефона/СБП → «Переводы людям»
    val PEREVOD_PO_NOMERU = Regex("(?iu)перевод[а-яё]*.{0,40}(?:по номеру|номеру телефона|по телефону|сбп)")

    // «ИП [глава К(Ф)Х] Фамилия Имя Отчество» — имя попадает в группу 1
    private val IP_IMYA = Regex("(?iu)(?:индивидуальн[а-яё]*\\s+предпринимател[а-яё]*|(?<![\\p{L}])ип(?![\\p{L}]))(?:\\s+глава\\s+крестьянск[а-яё]*\\s*\\(?\\s*фермерск[а-яё]*\\s*\\)?\\s+хозяйств[а-яё]*)?\\s+([а-яё]+(?:\\s+[а-яё]+){0,2})")

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dengi", 0)

    fun fio(c: Context): String = prefs(c).getString("moe_fio", "") ?: ""
    fun zapisatFio(c: Context, s: String) = prefs(c).edit().putString("moe_fio", s.trim()).apply()

    /**
     * Treats word one as surname, two as first name, three as patronymic; e.g. "Иванов Пётр
     * Сергеевич" gives "иванов п", "петр и", "иванов петр с"… Fewer than two words gives an empty
     * set, and etoYa then never matches.
     */
    fun varianty(fio: String): Set<String> {
        val s = fio.trim().replace('ё', 'е').replace('Ё', 'Е')
        val p = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (p.size < 2) return emptySet()
        val f = p[0]; val i = p[1]; val o = p.getOrNull(2)
        val sp = mutableSetOf(f + " " + i[0], i + " " + f[0], f + " " + i,
            "ип " + f, "индивидуальный предприниматель " + f)
        if (o != null) sp += setOf(
            i + " " + o[0] + " " + f[0], f + " " + i[0] + " " + o[0], i + " " + o + " " + f[0],
            f + " " + i + " " + o, i + " " + o,
            "ип " + f + " " + i[0] + " " + o[0], "ип " + f + " " + i + " " + o)
        // Same normalization etoYa applies to the counterparty, so "Иванов П." and "иванов п"
        // compare equal: dots become spaces, runs of spaces collapse.
        return sp.map { it.lowercase().replace('ё', 'е').replace(".", " ").replace(Regex("\\s+"), " ").trim() }.toSet()
    }

    fun etoYa(kto: String, varianty: Set<String>): Boolean {
        if (varianty.isEmpty()) return false
        val k = kto.lowercase().replace('ё', 'е').replace(".", " ")
            .replace(Regex("\\s+"), " ").trim()
        if (varianty.contains(k)) return true
        // Prefix match only for variants of 8+ characters followed by a space, so "петр и" (6)
        // must match exactly, while "иванов петр" also matches "Иванов Петр Сергеевич".
        return varianty.any { it.length >= 8 && k.startsWith("$it ") }
    }

    /** Перевод из пуша самому себе: null, если операция не моя; иначе — в ИП или в скрытое. */
    fun izPusha(c: Context, o: Operaciya): Operaciya? {
        val v = varianty(fio(c))
        // Not the user and not the user's ИП means this is not a self-transfer, so null.
        if (!etoYa(o.opisanie, v) && !otMoegoIp(o.opisanie, v)) return null
        // Goes to the IP pair only when Biznes.vkl is on and the description or raw text names my
        // ИП or says "собственных средств"; otherwise the operation is hidden.
        val naIp = Biznes.vkl(c) && sIp(o.opisanie + " " + o.syroe, v)
        return if (naIp)
            o.copy(kategoriya = if (o.dohod) "Доход от ИП" else "Вложил в ИП",
                opisanie = if (o.dohod) "Из ИП себе" else "В ИП", koshelek = "lichnoe",
                sostoyanie = "ok", syroe = METKA + o.syroe)
        else
            o.copy(sostoyanie = "skryto", syroe = METKA + o.syroe)
    }

    /** Подтверждает операцию (снимая метку) и заводит встречную запись в кошельке ИП. */
    fun ipPara(c: Context, o: Operaciya) {
        val b = Baza.poluchit(c)
        // Confirms the personal side with METKA removed, then adds the mirror record: a 5000
        // personal expense becomes a 5000 IP income under VLOZHENIE.
        b.podtverdit(o.copy(syroe = o.syroe.removePrefix(METKA)))
        b.dobavit(Operaciya(summa = o.summa, dohod = !o.dohod, den = o.den, vremya = o.vremya,
            kategoriya = if (o.dohod) "Взял себе из ИП" else VLOZHENIE,
            opisanie = if (!o.dohod) "Вложил свои деньги" else "Взял себе из ИП",
            istochnik = o.istochnik, bank = o.bank, koshelek = "ip"))
        // Called after both writes so listeners see the new pair.
        Izmeneniya.otmetit()
    }

    /** «Свой» внутренний перевод — в скрытое; пары не заводит. */
    fun mezhduSvoimi(c: Context, o: Operaciya) {
        Baza.poluchit(c).skryt(o.id); Izmeneniya.otmetit()
    }

    /** Находит или заводит личную сторону перевода (та же сумма, ±2 дня) и,
     * если её ещё нет, встречную запись в кошельке ИП. */
    fun obespechitParu(c: Context, summa: Long, den: java.time.LocalDate, izIp: Boolean, klyuch: String) {
        val b = Baza.poluchit(c)
        // Candidates: non-hidden operations within two days either side with exactly the same sum,
        // read before anything below is written.
        val kandidaty = b.zaDniKromeSkrytyh(den.minusDays(2), den.plusDays(2)).filter { it.summa == summa }
        val own = if (izIp) "Доход от ИП" else "Вложил в ИП"
        val ipCat = if (izIp) "Взял себе из ИП" else VLOZHENIE
        // ручная/выписочная пара есть?
        val manual = kandidaty.firstOrNull { it.koshelek != "ip" && it.dohod == izIp &&
            (it.kategoriya == own || it.syroe.startsWith(METKA)) }
            ?: kandidaty.firstOrNull { it.koshelek != "ip" && it.dohod == izIp &&
                it.istochnik in setOf("push", "sms") }
        val pairCat = if (izIp) "Из ИП себе" else "В ИП"
        // Three outcomes: an "ok" operation with another category is recategorized, a missing one
        // is created from the statement, and one awaiting "podtverdit" is confirmed without the
        // mark. An "ok" operation already in own is left alone.
        if (manual != null && manual.sostoyanie == "ok" && manual.kategoriya != own)
            b.izmenit(manual.copy(kategoriya = own, opisanie = pairCat))
        else if (manual == null)
            b.dobavit(Operaciya(summa = summa, dohod = izIp, den = den, kategoriya = own,
                opisanie = pairCat, istochnik = "vypiska", syroe = "vyp:$klyuch"))
        else if (manual.sostoyanie == "podtverdit")
            b.podtverdit(manual.copy(kategoriya = own, opisanie = pairCat,
                syroe = manual.syroe.removePrefix(METKA)))
        // The IP side is added only if no "ip" wallet candidate already has ipCat, so repeated
        // calls with the same sum and date do not duplicate it.
        if (!kandidaty.any { it.koshelek == "ip" && it.kategoriya == ipCat })
            b.dobavit(Operaciya(summa = summa, dohod = !izIp, den = den,
                kategoriya = ipCat, opisanie = if (!izIp) "Вложил свои деньги" else "Взял себе из ИП",
                istochnik = "vypiska", syroe = "vyp:$klyuch", koshelek = "ip"))
    }

    /** Контрагент (между « · ») есть, и это не я и не моё ИП. */
    fun chuzhoyKontragent(opis: String, varianty: Set<String>): Boolean {
        // Takes the text between the first " · " and the next; "Перевод · Петров А · Банк" gives
        // "Петров А". With no separator the result is empty and the function returns false.
        val kto = opis.substringAfter(" · ", "").substringBefore(" · ").trim()
        return kto.isNotEmpty() && !etoYa(kto, varianty) && !otMoegoIp(kto, varianty)
    }

    fun otMoegoIp(opis: String, varianty: Set<String>): Boolean =
        IP_IMYA.findAll(opis).any { etoYa(it.groupValues[1], varianty) }

    fun sIp(opis: String, varianty: Set<String>): Boolean =
        otMoegoIp(opis, varianty) || Regex("(?iu)собственных средств").containsMatchIn(opis)

    /** Что сделать с операцией при чистке: "skryt", "dubl", "dohodIp", "perevod" или null. */
    fun pochinka(o: Operaciya, varianty: Set<String>, estParaIp: Boolean): String? {
        // Checks run in order and the first hit wins; hidden operations and the IP wallet are
        // never touched.
        if (o.sostoyanie == "skryto" || o.koshelek == "ip") return null
        if (MEZHDU_SVOIMI_TB.containsMatchIn(o.opisanie) && !chuzhoyKontragent(o.opisanie, varianty)) return "skryt"
        if (o.dohod && o.kategoriya != "Доход от ИП" && otMoegoIp(o.opisanie, varianty))
            // "dubl" when a matching "Доход от ИП" already exists nearby, so the same money is not
            // counted twice.
            return if (estParaIp) "dubl" else "dohodIp"
        // Only expenses filed as "Связь и интернет" whose description mentions a phone number or
        // СБП transfer.
        if (!o.dohod && o.kategoriya == "Связь и интернет" && PEREVOD_PO_NOMERU.containsMatchIn(o.opisanie))
            return "perevod"
        return null
    }

    private fun norm(s: String) = s.lowercase().replace('ё', 'е').replace(".", " ")
        .replace(Regex("\\s+"), " ").trim()

    /** «Взял кредит и сразу вернул» в ИП: приход от банка и погашение «Кредиты и долги»
     * той же суммы в течение 7 дней — это не доход и не траты. */
    private val OT_BANKA = Regex("(?iu)т-?\\s?банк|тинькофф|сбербанк|альфа-?банк|втб|озон\\s?банк|банк\\b")

    /**
     * Pairs each visible IP bank income with the first unused IP repayment in list order with the
     * same sum, dated 0 to 7 days later; income on day 10 matches a repayment on day 17 but not
     * day 18 or day 9.
     */
    fun krediyVzyatIVernut(ops: List<Operaciya>): List<Pair<Operaciya, Operaciya>> {
        val res = mutableListOf<Pair<Operaciya, Operaciya>>()
        val used = mutableSetOf<Long>()
        for (prih in ops) {
            if (prih.koshelek != "ip" || !prih.dohod || prih.sostoyanie == "skryto") continue
            if (!OT_BANKA.containsMatchIn(prih.opisanie)) continue
            val vozvrat = ops.firstOrNull {
                it.id !in used && it.koshelek == "ip" && !it.dohod && it.sostoyanie != "skryto" &&
                    it.kategoriya == "Кредиты и долги" &&
                    it.summa == prih.summa && (it.den.toEpochDay() - prih.den.toEpochDay()) in 0..7
            } ?: continue
            // Each repayment can close only one income.
            used += vozvrat.id
            res += prih to vozvrat
        }
        return res
    }

    /** Чистка операций за год: возвращает сводку сделанного или null, если ничего не менялось. */
    fun pochinit(c: Context): String? {
        val b = Baza.poluchit(c)
        val segodnya = java.time.LocalDate.now()
        val v = varianty(fio(c))
        // A snapshot of the last year; estPara is computed from it, so changes made in this loop
        // do not affect later checks.
        val vseUzhe = b.zaDniKromeSkrytyh(segodnya.minusYears(1), segodnya)
        var skryto = 0; var dubli = 0; var perevody = 0; var dohodi = 0

        for (o in vseUzhe) {
            // рядом (±2 дня) уже есть такой же «Доход от ИП» вне кошелька ИП
            val estPara = vseUzhe.any { it.id != o.id && it.koshelek != "ip" && it.dohod &&
                it.kategoriya == "Доход от ИП" && it.summa == o.summa &&
                Math.abs(it.den.toEpochDay() - o.den.toEpochDay()) <= 2 }
            when (pochinka(o, v, estPara)) {
                "perevod" -> { b.izmenit(o.copy(kategoriya = "Переводы людям")); perevody++ }
                "dubl" -> { b.izmenit(o.copy(sostoyanie = "skryto", syroe = o.syroe + "|dubl|")); dubli++ }
                "skryt" -> { b.izmenit(o.copy(sostoyanie = "skryto", syroe = o.syroe + "|svoy|")); skryto++ }
                "dohodIp" -> { b.izmenit(o.copy(kategoriya = "Доход от ИП")); dohodi++ }
            }
        }

        var kredity = 0
        // Re-reads the year after the first loop, so operations hidden there are not paired again.
        for ((prih, vozvrat) in krediyVzyatIVernut(b.zaDniKromeSkrytyh(segodnya.minusYears(1), segodnya))) {
            b.izmenit(prih.copy(sostoyanie = "skryto", syroe = prih.syroe + "|kredit|"))
            b.izmenit(vozvrat.copy(sostoyanie = "skryto", syroe = vozvrat.syroe + "|kredit|"))
            kredity++
        }

        val chasti = listOfNotNull(
            if (kredity > 0) "кредит взят и сразу возвращён — не доход ИП и не трата: $kredity" else null,
            if (skryto > 0) "переводы между своими договорами не считаю: $skryto" else null,
            if (dubli > 0) "повторы «из ИП себе» спрятал: $dubli" else null,
            if (dohodi > 0) "пополнения с ИП → «Доход от ИП»: $dohodi" else null,
            if (perevody > 0) "переводы по номеру телефона → «Переводы людям»: $perevody" else null)
        // Joins the non-zero counters; with no changes the string is empty and null is returned.
        return chasti.joinToString("; ").ifEmpty { null }
    }
}
