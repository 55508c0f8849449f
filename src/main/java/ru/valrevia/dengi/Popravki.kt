/*
 * Turns a short correction phrase into a Popravka, applies it to an Operaciya and builds the
 * confirmation line. razobrat normalises the phrase and tries its rules in a fixed order,
 * returning at the first match. Rule order therefore decides ties. primenit expects a Popravka
 * such as razobrat returns, and its result is meant for tekst.
 */
package ru.valrevia.dengi

import java.time.LocalDate

/** Чистая логика исправлений, без Android. */
object Popravki {

    /**
     * Returns null when no rule matches. seg is the day that relative dates count from.
     */
    fun razobrat(tekst: String, seg: LocalDate = LocalDate.now()): Popravka? {
        // Case, ё and ?! are removed first, so every pattern below only needs lowercase е
        // spellings.
        var s = tekst.lowercase().replace('ё', 'е')
            .replace(Regex("[?!]"), "").trim()
        val nachalo = Regex(
            "^(нет|не так|неправильно|ошибка|исправь|исправить|поправь|поправить|подправь|стоп)[,.!\\s]*"
        )
        // Checked before the prefix is removed, so "нет, вчера" still passes the later gate
        // without "это".
        val bylNachalo = nachalo.containsMatchIn(s)
        s = nachalo.replace(s, "").trim().trimEnd('.', ',')

        if (Regex("^(удали|удалить|убери|отмени|сотри)\\s+(последн|эт|ее|её|запис)")
                .containsMatchIn(s) || s in setOf("удали", "отмени", "убери")
        ) return Popravka(udalit = true)

        // Amount rules run on c, which is s after Chisla.vCifry and Chisla.dengi. If c is "не 300,
        // а 250", summa is 250 × 100 = 25000.
        val c = Chisla.dengi(Chisla.vCifry(s))
        // «не 300, а 250»
        Regex("^(?:не\\s+)?(\\d+)\\s*,?\\s*а\\s+(\\d+)$").find(c)
            ?.let { return Popravka(summa = it.groupValues[2].toLong() * 100) }
        Regex("^(?:сумма|на)\\s+(\\d+)$").find(c)
            ?.let { return Popravka(summa = it.groupValues[1].toLong() * 100) }

        if (Regex("^(удалить|убрать|отменить)\\s+(последн|эт|запис)").containsMatchIn(s))
            return Popravka(udalit = true)

        // Остаток после «это» / «было» / «был»
        if (!(s.startsWith("это") || s.startsWith("был") || bylNachalo)) return null
        val ostatok = s.removePrefix("это").trim().removePrefix("было").removePrefix("был").trim()
        // Remaining digits mean an amount form the rules above did not match, so the phrase is
        // rejected rather than guessed at.
        if (ostatok.contains(Regex("\\d"))) return null

        if (Regex("^(перевод себе|между своими|мой перевод|свой перевод|мои деньги)")
                .containsMatchIn(ostatok)) return Popravka(perevodSebe = true)
        if (Regex("^не (доход|приход|зарплата)|^(расход|трата|покупка|списание)$")
                .containsMatchIn(ostatok)) return Popravka(dohod = false)
        if (Regex("^не (расход|трата|покупка)|^(доход|приход|зачисление|поступление)$")
                .containsMatchIn(ostatok)) return Popravka(dohod = true)

        if (Regex("^(для|по|на) (квартир|посуточ)").containsMatchIn(ostatok))
            return Popravka(proektTip = "kvartira")
        if (Regex("^(для|по|на) (такси|машин|смен)").containsMatchIn(ostatok))
            return Popravka(proektTip = "smeny")
        if (Regex("^(для|по|на) (кофемашин|кофе|автомат|точк)").containsMatchIn(ostatok))
            return Popravka(proektTip = "avtomaty")
        if (Regex("^(для|по|на) (заказ|мастер|ремонт)").containsMatchIn(ostatok))
            return Popravka(proektTip = "zakazy")

        // Dates are relative to seg: with seg on the 10th, "позавчера" gives the 8th.
        if (ostatok in setOf("вчера")) return Popravka(den = seg.minusDays(1))
        if (ostatok in setOf("позавчера")) return Popravka(den = seg.minusDays(2))
        if (ostatok in setOf("сегодня")) return Popravka(den = seg)

        if (Regex("^(для ип|ип|по ип|бизнес|по работе|рабочее|на работу)$").containsMatchIn(ostatok))
            return Popravka(koshelek = "ip")
        if (Regex("^(личное|лично|для себя|мое|моё|не ип|не по работе)$").containsMatchIn(ostatok))
            return Popravka(koshelek = "lichnoe")

        // Only phrases of up to three words are matched as categories. The fallback names "Прочее"
        // and "Прочие доходы" count as no match. An expense category wins over an income one.
        if (ostatok.isNotEmpty() && ostatok.split(" ").size <= 3) {
            var kat: String? = Kategorii.uznat(ostatok, false)
            if (kat == "Прочее") kat = null
            var katD: String? = Kategorii.uznat(ostatok, true)
            if (katD == "Прочие доходы") katD = null
            (kat ?: katD)?.let { return Popravka(kategoriya = it) }
        }
        return null
    }

    fun primenit(o: Operaciya, p: Popravka): Operaciya {
        val summa = p.summa ?: o.summa
        val den = p.den ?: o.den
        val koshelek = p.koshelek ?: o.koshelek
        var r = o.copy(summa = summa, den = den, koshelek = koshelek)
        // Changing the type recategorises from the description.
        if (p.dohod != null && p.dohod != o.dohod) {
            val kat = Kategorii.uznat(o.opisanie, p.dohod)
            r = r.copy(dohod = p.dohod, kategoriya = kat)
        }
        // A named category also sets dohod. It is income only if it appears among DOHODY and not
        // among RASHODY. It runs after the type change, so it overrides that category.
        p.kategoriya?.let { kat ->
            val etoDohod = Kategorii.DOHODY.any { it.nazvanie == kat } &&
                    Kategorii.RASHODY.none { it.nazvanie == kat }
            r = r.copy(dohod = etoDohod, kategoriya = kat)
        }
        return r
    }

    fun tekst(o: Operaciya): String {
        val vid = if (o.dohod) "доход" else "расход"
        val den = podpisDnya(o.den).lowercase()
        val kosh = if (o.koshelek == "ip") ", 💼 ИП" else ""
        return "Исправил: ${o.opisanie} — $vid ${Summa.tekst(o.summa)}, $den$kosh, «${o.kategoriya}»."
    }
}
