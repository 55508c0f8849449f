package ru.valrevia.dengi

import android.content.Context

/**
 * «Подтвердил бы ты эту операцию?» — короткие вопросы вслух.
 * Можно отвечать ГОЛОСОМ: «да», «нет», «это …», «не моё».
 *
 * Режимы:
 *  - naushniki (по умолчанию) — только если подключены наушники;
 *  - vsegda — всегда вслух;
 *  - nikogda — вопросы не задавать.
 */
object Vopros {

    private const val PREF = "vopros_golosom"
    const val NAUSHNIKI = "naushniki"
    const val VSEGDA = "vsegda"
    const val NIKOGDA = "nikogda"

    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    /**
     * Unknown stored values make mozhnoVslukh return false.
     */
    fun rezhim(c: Context): String = prefs(c).getString(PREF, NAUSHNIKI) ?: NAUSHNIKI

    fun zapisatRezhim(c: Context, r: String) {
        prefs(c).edit().putString(PREF, r).apply()
    }

    /** Сейчас можно задать вопрос вслух? При активном разговоре — нельзя. */
    fun mozhnoVslukh(c: Context): Boolean = when (rezhim(c)) {
        VSEGDA -> !Razgovor.idet(c)
        NAUSHNIKI -> Naushniki.est(c) && !Razgovor.idet(c)
        else -> false
    }

    fun tekst(o: Operaciya): String {
        val bank = o.bank.ifEmpty { "Банк" }
        val zn = if (o.dohod) "Плюс" else "Минус"
        val summa = summaSlovami(o.summa)
        val opisanie = o.opisanie
        val kat = o.kategoriya.lowercase()
        return "$bank. $zn $summa, $opisanie. Это $kat?"
    }

    /** Сказать вопрос — если режим позволяет. Иначе сработают кнопки в уведомлении. */
    fun novaya(c: Context, o: Operaciya) {
        if (!mozhnoVslukh(c)) return
        // While the assistant is running it asks the question itself instead of plain speech.
        if (Pomoshchnik.rabotaet) {
            Pomoshchnik.sprosit(o)
            return
        }
        Thread {
            Rech.skazat(
                c,
                tekst(o) + " Ответить можно кнопкой «Голосом» в уведомлении."
            )
        }.start()
    }

    // --- понимание ответа --------------------------------------------------

    sealed class Otvet {
        object Da : Otvet()
        object Potom : Otvet()
        /** «не моё», «чужая», «ошибка» — скрыть из учёта. */
        object NeMoe : Otvet()
        object Net : Otvet()   // «нет» без уточнения — спросить категорию
        data class Kategoriya(val nazvanie: String) : Otvet()
    }

    private val DA = Regex(
        "^(да|ага|угу|верно|правильно|точно|конечно|да да|всё верно|все верно|так|подтверждаю|ок|окей|хорошо)$"
    )
    private val NE_MOE = Regex(
        "(не мо[её]|не моя|не мой|чуж|не считай|не учитывай|удали|убери|ошибка)"
    )
    private val POTOM = Regex("^(потом|позже|не сейчас|пропусти|дальше|отмена|стоп|хватит)$")

    /**
     * Понять ответ. [dohod] нужен, чтобы искать слово-наводку не в той половине справочника.
     * НЕ МОЁ — проверяется раньше категорий: «не учитывай, это чужая операция» —
     * это не «Прочее».
     */
    fun ponyat(otvet: String, dohod: Boolean): Otvet {
        // Normalising first lets the anchored patterns accept spoken variants: "Да, да!" becomes
        // "да да" and matches DA; ё is folded into е.
        val s = otvet.lowercase()
            .replace('ё', 'е')
            .replace(Regex("[,.!?]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Order matters: an empty or "later" reply defers, and NE_MOE is searched anywhere in the
        // phrase, so "нет, это чужая" hides the operation before any category check.
        if (s.isEmpty() || POTOM.matches(s)) return Otvet.Potom
        if (NE_MOE.containsMatchIn(s)) return Otvet.NeMoe
        if (DA.matches(s)) return Otvet.Da

        // Leading "нет"/"не", then "это"/"на"/"для"/"за", are stripped: "нет это продукты" leaves
        // "продукты".
        var fraza = s.replace(Regex("^(нет|не)\\s+"), "")
        fraza = fraza.replace(Regex("^(это|на|для|за)\\s+"), "")

        // ответ назвал категорию из справочника
        val spisok = if (dohod) Kategorii.DOHODY else Kategorii.RASHODY
        // A category matches on an exact or prefix hit, or when any spoken word starts with the
        // first five letters of the name's first word (if that word has at least 3 letters).
        spisok.firstOrNull { k ->
            val kk = k.nazvanie.lowercase().replace('ё', 'е')
            (fraza == kk || fraza.startsWith(kk)) ||
                kk.split(" ").first().let { stem ->
                    stem.length >= 3 && fraza.split(" ").any { w -> w.startsWith(stem.take(5)) }
                }
        }?.let { return Otvet.Kategoriya(it.nazvanie) }

        // иначе — по слову-наводке
        val uznano = Kategorii.uznat(fraza, dohod)
        // These two names are the fallbacks of uznat, so they mean no hint was found.
        if (uznano != "Прочее" && uznano != "Прочие доходы") {
            return Otvet.Kategoriya(uznano)
        }
        if (Regex("^(прочее|другое|разное)").containsMatchIn(fraza)) {
            return Otvet.Kategoriya(if (dohod) "Прочие доходы" else "Прочее")
        }
        // голое «нет» — переспросим категорию; непонятное — отложим
        if (s.startsWith("нет")) return Otvet.Net
        return Otvet.Potom
    }

    // --- применить вердикт -------------------------------------------------

    /** Записать вердикт в базу и в учёт. Возвращает фразу-ответ или null (нужно уточнить категорию). */
    fun primenit(c: Context, o: Operaciya, otvet: Otvet): String? {
        val baza = Baza.poluchit(c)
        val skaz: String
        when (otvet) {
            is Otvet.Da -> {
                baza.podtverdit(o)
                Uchet.posle(c, o)
                skaz = "Записал."
            }
            is Otvet.Kategoriya -> {
                val podtv = o.copy(kategoriya = otvet.nazvanie)
                baza.podtverdit(podtv)
                Uchet.posle(c, podtv)
                skaz = "Записал: ${otvet.nazvanie.lowercase()}."
            }
            is Otvet.NeMoe -> {
                baza.skryt(o.id)
                skaz = "Не учитываю."
            }
            is Otvet.Net -> return null     // уточнить категорию
            is Otvet.Potom -> skaz = "Хорошо, потом."
        }
        // On Potom the notification stays so its buttons can still answer.
        if (otvet !is Otvet.Potom) Uvedomleniya.ubrat(c, o.id)
        Izmeneniya.otmetit()
        return skaz
    }

    /**
     * Разговор вслух: вопрос → ответ голосом → действие.
     * На голое «нет» переспрашиваем категорию; повторное «нет» — «потом».
     */
    fun razgovor(c: Context, o: Operaciya, sostoyanie: (String) -> Unit = {}) {
        // Re-read from the database and skip operations already answered.
        val aktualnaya = Baza.poluchit(c).odna(o.id) ?: return
        if (aktualnaya.sostoyanie != "podtverdit") return

        sostoyanie("🗣 " + tekst(aktualnaya))
        Rech.skazat(c, tekst(aktualnaya))

        sostoyanie("👂 Слушаю…")
        val pervyj = Golos.odnaFraza(c)
        var vyvod = ponyat(pervyj, aktualnaya.dohod)

        // голое «нет» — один раз переспрашиваем категорию
        if (vyvod is Otvet.Net) {
            sostoyanie("🗣 Какая категория?")
            Rech.skazat(c, "Какая категория?")
            sostoyanie("👂 Слушаю…")
            val vtoroj = Golos.odnaFraza(c)
            vyvod = ponyat(vtoroj, aktualnaya.dohod)
            // A second bare "нет" defers, so the dialogue asks again at most once.
            if (vyvod is Otvet.Net) vyvod = Otvet.Potom
        }

        // primenit returns null only for Net.
        val fraza = primenit(c, aktualnaya, vyvod) ?: "Хорошо, потом."
        sostoyanie("🗣 $fraza")
        Rech.skazat(c, fraza)
    }
}
