/*
 * Keeps a table of debts in the local database and turns spoken Russian phrases about debts into
 * records. komanda either lists open debts or passes the phrase to razobrat, whose Fraza then
 * closes a matching debt or stores a new one through dobavit. sverit closes a debt owed to the
 * user when an incoming bank operation matches it, and napomnit sums week-old debts owed to the
 * user into a Monday notification. Both writing methods, dobavit and zakryt, call
 * Izmeneniya.otmetit after changing the table.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Учёт, кто что кому должен. Фразы:
 * «Иван должен мне 500 рублей за обед» / «Я должен Иванову 2000 за бензин» /
 * «Иван вернул долг».
 * Слова НЕ становятся операциями.
 */
object Dolgi {

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    /**
     * With otkrytye true only rows whose zakryt is NULL are returned, newest den first; den and
     * zakryt are parsed as ISO dates, so they must stay in the form dobavit and zakryt write.
     */
    fun vse(c: Context, otkrytye: Boolean = true): List<Dolg> {
        db(c).rawQuery(
            "SELECT id, kto, summa, mne, opisanie, den, zakryt FROM dolgi" +
                (if (otkrytye) " WHERE zakryt IS NULL" else "") + " ORDER BY den DESC", null).use { cu ->
            val r = mutableListOf<Dolg>()
            while (cu.moveToNext()) r.add(Dolg(
                cu.getLong(0), cu.getString(1), cu.getLong(2), cu.getInt(3) == 1,
                cu.getString(4), LocalDate.parse(cu.getString(5)),
                cu.getString(6)?.let { LocalDate.parse(it) }))
            return r
        }
    }

    fun dobavit(c: Context, kto: String, summa: Long, mne: Boolean, opisanie: String) {
        db(c).insert("dolgi", null, ContentValues().apply {
            put("kto", kto); put("summa", summa); put("mne", if (mne) 1 else 0)
            // LocalDate.toString gives yyyy-MM-dd, which vse parses back and which sorts correctly
            // as text in ORDER BY den.
            put("opisanie", opisanie); put("den", LocalDate.now().toString())
        })
        Izmeneniya.otmetit()
    }

    fun zakryt(c: Context, id: Long) {
        // Closing stamps today's date instead of deleting the row, so closed debts stay visible
        // through vse(c, false).
        db(c).execSQL("UPDATE dolgi SET zakryt = ? WHERE id = ?", arrayOf(LocalDate.now().toString(), id))
        Izmeneniya.otmetit()
    }

    // Сопоставление имени в разных падежах: «Иван» = «Ивану» (по первым 4 буквам)
    fun osnova(imya: String): String {
        // Only the first four letters are compared, so «Ивану» and «Иван» both give «иван»; names
        // shorter than four letters are kept whole.
        val s = imya.trim().lowercase().replace('ё', 'е')
        return s.take(4)
    }

    data class Fraza(val kto: String, val summa: Long?, val mne: Boolean?, val opisanie: String)
    // mne = true — должны ВАМ; false — ВЫ должны; null — погашение

    fun razobrat(tekst: String): Fraza? {
        val t = tekst.trim().replace("?", "")
        val tc = Chisla.dengi(Chisla.vCifry(t))
        /**
         * Takes the first digit run only and multiplies by 100, so «2000» is stored as 200000;
         * with no digits summa is null.
         */
        val summa = Regex("""(\d+)""").find(tc)?.value?.toLong()?.times(100)

        // «Я должен Иванову 2000 за бензин»
        Regex("""(?iu)^я\s+(?:должен|должна|задолжал\S*)\s+([А-ЯЁA-Z][\p{L}-]+)\s*(.*)$""").find(tc)?.let { m ->
            val opis = m.groupValues[2].replace(Regex("\\d+|рубл\\S*"), "").trim()
            // For «Я должен Иванову 2000 рублей за бензин» the name becomes «Иванов», digits and
            // forms of «рубл» are stripped, leaving «за бензин», and mne is false.
            return Fraza(imenitelnyy(m.groupValues[1]), summa, false, opis)
        }
        // «Иван должен мне 500 за обед»
        Regex("""(?iu)^([А-ЯЁA-Z][\p{L}-]+)\s+(?:должна|должен|задолжал\S*)\s*(?:мне)?\s*(.*)$""").find(tc)?.let { m ->
            val opis = m.groupValues[2].replace(Regex("\\d+|рубл\\S*|мне"), "").trim()
            // The optional «мне» is consumed and also stripped from the description; the name is
            // kept as spoken, only capitalised.
            return Fraza(m.groupValues[1].replaceFirstChar { it.uppercase() }, summa, true, opis)
        }
        // «Иван вернул долг»
        Regex("""(?iu)^([А-ЯЁA-Z][\p{L}-]+)\s+(?:вернул|вернула|отдал|отдала)""").find(tc)?.let {
            // Repayment has mne null; summa may be null, which komanda treats as any amount.
            return Fraza(it.groupValues[1].replaceFirstChar { ch -> ch.uppercase() }, summa, null, "")
        }
        Regex("""(?iu)^я\s+(?:вернул|вернула|отдал|отдала)\s+(?:долг\s+)?([А-ЯЁA-Z][\p{L}-]+)""").find(tc)?.let {
            // «Я вернул долг Ивану» yields «Иван» through imenitelnyy.
            return Fraza(imenitelnyy(it.groupValues[1]), summa, null, "")
        }
        return null
    }

    fun imenitelnyy(s: String): String {
        var slovo = s
        // Only words longer than three letters change: a final «у» is dropped, «е» becomes «а»,
        // «ю» becomes «я», so «Маше» gives «Маша»; endings are matched in lower case only.
        if (slovo.endsWith("у") && slovo.length > 3) slovo = slovo.dropLast(1)
        else if (slovo.endsWith("е") && slovo.length > 3) slovo = slovo.dropLast(1) + "а"
        else if (slovo.endsWith("ю") && slovo.length > 3) slovo = slovo.dropLast(1) + "я"
        return slovo.replaceFirstChar { it.uppercase() }
    }

    // Голосовая команда о долгах: список, запись нового долга или погашение.
    // null — фраза не о долгах.
    fun komanda(c: Context, tekst: String): String? {
        val tl = tekst.lowercase().replace('ё', 'е')
        // The list branch runs only when no digit remains after vCifry, so a phrase with an amount
        // falls through to parsing.
        if (Regex("кто (мне )?должен|мои долги|кому я должен|долги").containsMatchIn(tl)
            && !Regex("\\d").containsMatchIn(Chisla.vCifry(tl))) {
            val vse = vse(c)
            if (vse.isEmpty()) return "Открытых долгов нет."
            val uMenya = vse.filter { it.mne }
            val ya = vse.filter { !it.mne }
            val soob = listOf(
                if (uMenya.isNotEmpty()) "Вам должны: " + uMenya.joinToString(", ") { "${it.kto} — ${summaSlovami(it.summa)}" } + "." else null,
                if (ya.isNotEmpty()) "Вы должны: " + ya.joinToString(", ") { "${it.kto} — ${summaSlovami(it.summa)}" } + "." else null)
            return soob.filterNotNull().joinToString(" ")
        }
        val fr = razobrat(tekst) ?: return null
        if (fr.mne == null) {                      // погашение долга
            // Picks the newest open debt whose name stem matches and, when an amount was spoken,
            // whose amount is equal.
            val d = vse(c).firstOrNull { osnova(it.kto) == osnova(fr.kto) &&
                (fr.summa == null || it.summa == fr.summa) } ?: return null
            zakryt(c, d.id)
            return "Отметил: ${d.kto} — ${summaSlovami(d.summa)} — вернули."
        }
        // A new debt without an amount is not stored; the user is asked for one instead.
        val s = fr.summa ?: return "Сколько? Скажите, например: «${fr.kto} должна 1500 за билеты»."
        dobavit(c, fr.kto, s, fr.mne, fr.opisanie)
        return if (fr.mne) "Записал: ${fr.kto} должна вам ${summaSlovami(s)}. Напомню через неделю."
               else "Записал: вы должны ${fr.kto} ${summaSlovami(s)}."
    }

    // --- Сверка с банком по входящей операции (если такой долг записан) ---
    fun sverit(c: Context, o: Operaciya) {
        // Only incoming operations can repay a debt.
        if (!o.dohod) return
        val d = vse(c).firstOrNull { it.mne && it.summa == o.summa &&
            o.opisanie.lowercase().replace('ё', 'е').startsWith(osnova(it.kto)) } ?: return
        // The notification id 991000 plus the debt id gives each repaid debt its own notification.
        zakryt(c, d.id)
        Uvedomleniya.prostoe(c, "🤝 ${d.kto} вернул(а) долг",
            "${Summa.tekst(d.summa)}${if (d.opisanie.isNotEmpty()) " — ${d.opisanie}" else ""}. Отметил в «Долгах».",
            991000 + d.id.toInt())
    }

    // --- Текст напоминания должнику ---
    fun tekstNapominaniya(d: Dolg): String =
        "Привет! Напоминаю про ${Summa.tekst(d.summa)}" +
            (if (d.opisanie.isNotEmpty()) " ${d.opisanie}" else "") +
            ". Удобно переводом по номеру телефона (СБП). Спасибо!"

    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        // Reminders go out only on Mondays.
        if (seg.dayOfWeek != DayOfWeek.MONDAY) return
        // Only debts owed to the user count, and only after at least 7 days: one recorded 7 days
        // earlier qualifies, one from 6 days earlier does not.
        val gotovy = vse(c).filter { it.mne && ChronoUnit.DAYS.between(it.den, seg) >= 7 }
        if (gotovy.isEmpty()) return
        val summa = gotovy.sumOf { it.summa }
        Uvedomleniya.prostoe(c, "🤝 Вам должны: ${Summa.tekst(summa)}",
            gotovy.joinToString(", ") { "${it.kto} — ${Summa.tekst(it.summa)}" } + ". Напомнить — в «Цели → Долги».", 991500)
    }
}
