/*
 * Turns raw statement bytes into Vypiska objects and then into stored operations. izBaytov takes
 * bytes through tip to pick a format and through tekst, Pdf or Xlsx to get text. razobrat or
 * tbankSpravka then picks a parser, and each parser emits VypStroka rows with amounts in kopecks,
 * a direction flag, an own-transfer flag and a hashed klyuch, plus a verdict from comparing
 * against totals or a balance chain. sopostavit compares those rows with existing Operaciya
 * records and labels each one uzhe, svoy or novaya. zapisat then logs an importy row and stores
 * operations for the rows that fall to its last branch. skrytDubli, zhurnal and diagnostika read
 * or tidy the same data afterwards.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Импорт банковских выписок: 1С, PDF Т-Банка и Сбера, CSV, Excel и ZenMoney.
 */
object Vypiski {

    /**
     * Day.month.year pattern shared by every date parse here; LocalDate.parse throws on text that
     * does not fit, so callers either guard with runCatching or match the digit shape with a regex
     * first.
     */
    private val DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** Сумма в копейках из строки вида "1 232.00" или "36 450,00 ₽". */
    fun kop(s: String): Long? =
        s.replace('−', '-')
            .replace(Regex("[  \\u202F₽]"), "")
            .replace(',', '.')
            .trim().toBigDecimalOrNull()?.movePointRight(2)?.toLong()

    /**
     * Tries strict UTF-8 first: REPORT makes the decoder throw on a malformed sequence instead of
     * inserting replacement characters, and only that exception leads to the two single-byte
     * guesses below.
     */
    fun tekst(b: ByteArray): String =
        try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
                .removePrefix("\uFEFF")
        } catch (e: Throwable) {
            // The String constructor substitutes undecodable bytes rather than throwing, so both
            // candidate decodings always yield a string to score.
            val win = String(b, charset("windows-1251"))
            val dos = String(b, charset("IBM866"))
            // Не UTF-8: берём ту кодировку, в которой больше частых русских букв.
            fun ochki(s: String) = s.count { it in "оеаинтсрвлОЕАИНТСРВЛ" }
            // The decoding with more hits among the listed frequent Cyrillic letters wins; on a
            // tie, including zero hits in both, windows-1251 is returned.
            if (ochki(dos) > ochki(win)) dos else win
        }

    /** Формат файла по первым байтам: pdf, xlsx (zip), 1c или csv. */
    fun tip(b: ByteArray): String = when {
        // ISO-8859-1 maps each byte to one char, so the five-byte header compares exactly whatever
        // the rest of the file holds.
        b.size >= 5 && String(b, 0, 5, Charsets.ISO_8859_1) == "%PDF-" -> "pdf"
        // Only the two-byte zip signature is checked, so any zip container is reported as xlsx and
        // handed to the Xlsx reader.
        b.size >= 4 && b[0] == 0x50.toByte() && b[1] == 0x4B.toByte() -> "xlsx"
        // Only the first 4000 bytes are decoded. Cutting there can split a multibyte character,
        // sending tekst to the single-byte fallback; the BOM is therefore stripped at byte level
        // first, because in the fallback its bytes would turn into visible characters and break
        // startsWith.
        tekst(bezBom(b.copyOf(minOf(b.size, 4000)))).trimStart().startsWith("1CClientBankExchange") -> "1c"
        else -> "csv"
    }

    /** Байты без UTF-8 метки порядка байтов в начале. */
    private fun bezBom(b: ByteArray): ByteArray =
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
            /**
             * Returns the same array untouched when there is no BOM, otherwise a shorter copy.
             */
            b.copyOfRange(3, b.size) else b

    /** Имя вида "Фамилия И. О." из описания, иначе само описание. */
    fun imya(opis: String): String {
        // Matches a capitalised word, an optional second capitalised word, then one or two
        // initials such as "Ааа Б. В."; the first such match inside the description is returned,
        // so a name embedded in longer text is extracted.
        val m = Regex("([А-ЯЁ][а-яё]+(?:\\s[А-ЯЁ][а-яё]+)?\\s[А-ЯЁ]\\.(?:\\s?[А-ЯЁ]\\.)?)").find(opis)
        return m?.value ?: opis
    }

    /**
     * Hashes the string's UTF-8 bytes with SHA-256 and keeps the first 8 bytes as 16 hex
     * characters; the result only has to be stable so re-importing the same data yields the same
     * keys.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    /** Разбор файла обмена 1С (1CClientBankExchange). */
    fun odinS(
        tekst: String,
        fio: Set<String> = emptySet(),
        schetVybran: String? = null,
    ): Vypiska {
        // Header keys seen outside any section; only ДатаНачала and ДатаКонца are read from it
        // later.
        val shapka = LinkedHashMap<String, String>()
        // Every РасчСчет from the header, in file order; the first becomes the default account.
        val vseSheta = ArrayList<String>()
        val itogi = LinkedHashMap<String, String>()
        // Each finished document with the section type written after СекцияДокумент=.
        val docs = ArrayList<Pair<String, MutableMap<String, String>>>()
        var tip = ""
        var docNow: MutableMap<String, String>? = null
        var iResRaschet = false

        for (raw in tekst.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // limit = 2 splits only on the first '=', so values that contain '=' survive; a line
            // without '=' yields an empty value.
            val kv = line.split("=", limit = 2)
            val k = kv[0].trim(); val v = (kv.getOrElse(1) { "" }).trim()
            when {
                // Opening a new document replaces docNow, so a document without a closing
                // КонецДокумента is discarded.
                k == "СекцияДокумент" -> { docNow = LinkedHashMap(); tip = v }
                k == "КонецДокумента" -> { docNow?.let { docs += tip to it }; docNow = null }
                k == "СекцияРасчСчет" -> iResRaschet = true
                k == "КонецРасчСчет" -> iResRaschet = false
                // Document fields are checked before the account-section flag, so keys inside a
                // document never leak into itogi or the header.
                docNow != null -> docNow!![k] = v
                iResRaschet -> if (k !in itogi) itogi[k] = v
                else -> when (k) {
                    "РасчСчет" -> vseSheta += v
                    else -> shapka[k] = v
                }
            }
        }

        // Выбранный счёт; если не выбран — первый из шапки или из секции счёта.
        val schet = schetVybran ?: vseSheta.firstOrNull() ?: itogi["РасчСчет"] ?: ""

        // The account is schetVybran, else the first header account, else the section account,
        // else empty; with an empty account no payer or receiver comparison can match, and
        // direction then rests on the debit or credit dates alone.
        val stroki = ArrayList<VypStroka>()
        // Own INN, filled from the first accepted document and then fixed; later own-transfer
        // checks compare against it.
        var moyInn = ""
        for ((t, d) in docs) {
            val rashodStr = d["ПлательщикСчет"] == schet ||
                (d["ПолучательСчет"] != schet && !d["ДатаСписано"].isNullOrBlank())
            val dohodStr = !rashodStr && (
                d["ПолучательСчет"] == schet || !d["ДатаПоступило"].isNullOrBlank()
            )
            if (!rashodStr && !dohodStr) continue
            // The sign is dropped because direction is already decided; a missing or unparsable
            // Сумма skips the document.
            val summa = kop(d["Сумма"].orEmpty())?.let { abs(it) } ?: continue
            // Uses the debit or credit date that fits the direction, falling back to the document
            // date; with no valid date the document is skipped.
            val den = parseDate(if (rashodStr) d["ДатаСписано"] else d["ДатаПоступило"])
                ?: parseDate(d["Дата"]) ?: continue
            if (moyInn.isEmpty())
                moyInn = (if (rashodStr) d["ПлательщикИНН"] else d["ПолучательИНН"]).orEmpty()

            // Takes the other side's name: the receiver for an expense, the payer for income.
            val opis = imyaFromFields(d, if (rashodStr) "Получатель" else "Плательщик")
            val inn = (if (rashodStr) d["ПолучательИНН"] else d["ПлательщикИНН"]).orEmpty()
            val schetKontr = (if (rashodStr) d["ПолучательСчет"] else d["ПлательщикСчет"]).orEmpty()
            // Joins НазначениеПлатежа and НазначениеПлатежа1..6, skipping blanks, into one purpose
            // text.
            val nazn = (listOfNotNull(d["НазначениеПлатежа"]) + (1..6).mapNotNull { d["НазначениеПлатежа$it"] })
                .filter { it.isNotBlank() }.joinToString(" ")

            // Свой перевод: тот же ИНН на личный счёт, назначение «собственные средства» или своё ФИО.
            val svojo = (inn.isNotEmpty() && inn == moyInn &&
                (schetKontr.startsWith("40817") || schetKontr.startsWith("40820"))) ||
                SVOI_NAZNACHENIE.containsMatchIn(nazn) ||
                Svoi.etoYa(opis, fio)

            // The key hashes account, document type, date, number and amount, so loading the same
            // file again gives identical keys, which sopostavit looks up as "vyp:<key>"; the
            // description falls back to the purpose when no name was found.
            stroki += VypStroka(
                den = den, vremya = null, summa = summa, dohod = dohodStr,
                opisanie = opis.ifEmpty { nazn }.take(200),
                kategoriyaBanka = nazn.take(300),
                svoy = svojo,
                klyuch = "1c:" + sha("$schet|$t|${d["Дата"]}|${d["Номер"]}|$summa"),
            )
        }

        // Сверка с итогами секции счёта.
        val itogDohod = stroki.filter { it.dohod }.sumOf { it.summa }
        // The row sums are compared with the section totals below; all values are in kopecks.
        val itogRashod = stroki.filter { !it.dohod }.sumOf { it.summa }
        val kIt = kop(itogi["ВсегоПоступило"].orEmpty())
        val rIt = kop(itogi["ВсегоСписано"].orEmpty())
        val nIt = kop(itogi["НачальныйОстаток"].orEmpty())
        val kOst = kop(itogi["КонечныйОстаток"].orEmpty())

        // The opening balance alone does not count as totals, so a file with only НачальныйОстаток
        // reports that nothing could be checked.
        val netItogov = kIt == null && rIt == null && kOst == null
        val prob = buildList {
            if (kIt != null && kIt != itogDohod)
                add("поступило в файле ${Summa.tekst(kIt)}, по строкам ${Summa.tekst(itogDohod)}")
            if (rIt != null && rIt != itogRashod)
                add("списано в файле ${Summa.tekst(rIt)}, по строкам ${Summa.tekst(itogRashod)}")
            // Balance check in kopecks: opening 1 000 000 + income 500 000 − expense 300 000 must
            // equal closing 1 200 000, otherwise a mismatch message is added.
            if (nIt != null && kOst != null && nIt + itogDohod - itogRashod != kOst)
                add("остаток не сходится: ${Summa.tekst(nIt)} + ${Summa.tekst(itogDohod)} − ${Summa.tekst(itogRashod)} ≠ ${Summa.tekst(kOst)}")
        }
        val po = parseDate(shapka["ДатаНачала"])
        val do_ = parseDate(shapka["ДатаКонца"])

        // sverka is null when there are no totals, true when every available check passed, and
        // false otherwise, with the messages joined by "; ".
        return Vypiska(
            "Файл 1С",
            schet,
            stroki,
            if (netItogov) null else prob.isEmpty(),
            when {
                netItogov -> "В файле нет итогов для сверки"
                prob.isEmpty() -> "Сошлось с итогами банка до копейки"
                else -> prob.joinToString("; ")
            },
            true, po, do_,
            den1Balans = nIt, balans = kOst,
        )
    }

    /**
     * Blank input and text not in day.month.year form both give null instead of throwing.
     */
    private fun parseDate(s: String?): LocalDate? {
        if (s.isNullOrBlank()) return null
        return runCatching { LocalDate.parse(s, DMY) }.getOrNull()
    }

    /** Наименование стороны: поля Плательщик1..Плательщик4 или поле Плательщик без ИНН в начале. */
    private fun imyaFromFields(d: Map<String, String>, pref: String): String {
        // Numbered fields such as Получатель1..Получатель4 take priority and are joined with
        // spaces; otherwise the plain field is used with a leading "ИНН <digits>" removed, so "ИНН
        // 1234 Name" becomes "Name".
        val polya = (1..4).mapNotNull { d["$pref$it"]?.takeIf { s -> s.isNotBlank() } }
        val polnoe = if (polya.isNotEmpty()) polya.joinToString(" ")
            else d[pref].orEmpty().replace(Regex("^ИНН\\s*\\d+\\s*"), "")
        return polnoe.trim()
    }

    // --- Т-Банк, PDF ---

    // Денежная сумма с копейками и разделителями тысяч.
    private const val CHISLO = "[+\\-−]?\\d{1,3}(?:[  \\u202F]\\d{3})*[.,]\\d{2}"

    /**
     * Case-insensitive phrases in a payment purpose that mark money moved to oneself; odinS uses
     * it to flag own transfers.
     */
    private val SVOI_NAZNACHENIE = Regex("(?iu)собственных средств|перевод себе|на личные нужды|вывод (?:собственных )?средств|личные средства|перевод средств ип")

    // Служебные строки PDF, которые не приклеиваются к операции.
    private val MUSOR = Regex(
        "(?iu)^(страница|стр\\.|продолжение|для проверки подлинности|дата формирования|" +
        "бик|инн|кпп|к/с|лицензия|ао «?т|акционерное|исполнитель|дата и время|дата операции|" +
        "дата обработки|сумма в валюте|описание операции|номер карты|итого|расшифровка|" +
        "выписка по|справка о|\\d{1,2}$)")

    // Дата и время операции, дата списания, сумма операции ₽, сумма в валюте карты ₽, описание.
    private val TB_OP = Regex("^(\\d{2}\\.\\d{2}\\.\\d{4})\\s*(\\d{2}:\\d{2})?\\s+" +
        "\\d{2}\\.\\d{2}\\.\\d{4}\\s*(?:\\d{2}:\\d{2})?\\s+" +
        "($CHISLO)\\s*₽\\s+" +
        "($CHISLO)\\s*₽\\s*(.*)$")

    // --- Сбер, PDF ---

    private val SB_1 = Regex("^(\\d{2}\\.\\d{2}\\.\\d{4})\\s+(\\d{2}:\\d{2})\\s+(.+?)\\s+" +
        "(\\+?\\d{1,3}(?:[  \\u202F]\\d{3})*,\\d{2})\\s+(\\d{1,3}(?:[  \\u202F]\\d{3})*,\\d{2})(?:\\s+(.*))?$")
    /**
     * Second line of a two-line operation: a date, an optional six-digit code, and the rest
     * captured as description.
     */
    private val SB_2 = Regex("^\\d{2}\\.\\d{2}\\.\\d{4}\\s+(?:\\d{6}\\s+)?(.*)$")
    // Зачисление выданного кредита или займа.
    private val KREDIT_VYDAN = Regex("(?iu)(?:выдач|зачислени|предоставлени)[а-яё]*\\s+(?:кредит|займ)" +
        "|кредитн[а-яё]*\\s+средств" +
        "|(?<![\\p{L}])транш")
    // Категории переводов между собой и ИП.
    private val SVOI_KAT = setOf("Доход от ИП", "Вложил в ИП", "Взял себе из ИП", "Вложение собственника")
    // Площадки бронирования и платёжные сервисы.
    private val PLOSHCHADKI = Regex(
        "(?iu)авито|avito|суточно|sutochno|островок|ostrovok|яндекс путешеств|travel|броневик|" +
        "bronevik|tvil|твил|101hotels|realty|юkassa|yookassa|cloudpayments|робокасс|tinkoff ?pay|т-?касса")

    /** Склеивает строки PDF в блоки: блок начинается с даты, продолжения дописываются к нему. */
    private fun bloki(stroki: List<String>): List<String> {
        // Builders are kept so continuation lines can be appended in place before conversion to
        // strings.
        val spisok = ArrayList<StringBuilder>()
        for (s in stroki.map { it.trim() }.filter { it.isNotEmpty() }) {
            // A line starting with a date opens a new block, with any trailing separate four-digit
            // group removed first.
            if (Regex("^\\d{2}\\.\\d{2}\\.\\d{4}").containsMatchIn(s))
                // Lines before the first dated line, and lines matching MUSOR, are never attached
                // to any block.
                spisok += StringBuilder(s.replace(Regex("\\s+\\d{4}$"), ""))
            else if (spisok.isNotEmpty() && !MUSOR.containsMatchIn(s))
                spisok.last().append(' ').append(s)
        }
        return spisok.map { it.toString() }
    }

    /** Справка о движении средств Т-Банка в виде текста. */
    fun tbank(tekst: String, fio: Set<String> = emptySet()): Vypiska {
        // The operation table lies between the line after the period header and the first line
        // starting with "Пополнения:".
        val lines = tekst.lines()
        val nach = lines.indexOfFirst { it.contains("Движение средств за период", ignoreCase = true) }
        // Without a period header parsing starts at the top; without the footer it runs to the
        // end, and maxOf keeps the slice empty rather than invalid if the footer comes first.
        val ot = if (nach < 0) 0 else nach + 1
        var konec = lines.indexOfFirst { it.trimStart().startsWith("Пополнения:") }
        if (konec < 0) konec = lines.size

        val ops = ArrayList<VypStroka>()
        val nerazobr = ArrayList<String>()
        // The block index goes into the key, so identical blocks get distinct keys, but the keys
        // depend on block order in the text.
        bloki(lines.subList(ot, maxOf(ot, konec))).forEachIndexed { i, s ->
            val m = TB_OP.find(s)
            // A block that fails TB_OP is reported as unparsed only if it contains an amount;
            // other blocks are ignored.
            if (m == null) {
                if (Regex(CHISLO).containsMatchIn(s)) nerazobr += s
                return@forEachIndexed
            }
            // Group 4 is the second amount, the one in card currency; its sign sets the direction,
            // so "+1 000,00" gives 100000 kopecks as income and "−500,00" gives an expense of
            // 50000.
            val summa = kop(m.groupValues[4]) ?: return@forEachIndexed
            // Trailing four-digit groups and embedded hh:mm times are cut from the description.
            val opis = m.groupValues[5].replace(Regex("\\s+\\d{4}$"), "")
                .replace(Regex("\\s\\d{2}:\\d{2}"), "").trim()
            // No runCatching here: TB_OP already forced the dd.mm.yyyy digit shape.
            val den = LocalDate.parse(m.groupValues[1], DMY)
            // The row counts as own if the extracted name is the owner, the text points to the
            // owner's IP, or it matches the transfer-between-own-accounts phrases.
            val svoy = Svoi.etoYa(imya(opis), fio) || Svoi.otMoegoIp(opis, fio) ||
                Svoi.MEZHDU_SVOIMI_TB.containsMatchIn(opis) ||
                Regex("(?iu)между своими|перевод себе").containsMatchIn(opis)
            ops += VypStroka(
                den, m.groupValues[2].ifEmpty { null }, abs(summa), summa > 0,
                opis.take(200), "", svoy, "tb:" + sha("$s|$i"),
            )
        }

        // Итоги справки после списка операций.
        val hvost = lines.drop(konec).joinToString(" ")
        // Footer totals are taken without sign so they compare with the positive row sums.
        val popolneniya = Regex("(?iu)пополнения:\\s*($CHISLO)").find(hvost)
            ?.let { kop(it.groupValues[1]) }?.let { abs(it) }
        val rashody = Regex("(?iu)расходы:\\s*($CHISLO)").find(hvost)
            ?.let { kop(it.groupValues[1]) }?.let { abs(it) }

        val dohod = ops.filter { it.dohod }.sumOf { it.summa }
        val rashod = ops.filter { !it.dohod }.sumOf { it.summa }
        val prob = ArrayList<String>()
        if (popolneniya != null && popolneniya != dohod)
            prob += "пополнения в справке ${Summa.tekst(popolneniya)}, по строкам ${Summa.tekst(dohod)}"
        if (rashody != null && rashody != rashod)
            prob += "расходы в справке ${Summa.tekst(rashody)}, по строкам ${Summa.tekst(rashod)}"
        // sverka stays null only when both totals are missing; one total present is enough for a
        // verdict.
        val sverka = if (popolneniya == null && rashody == null) null else prob.isEmpty()
        // When sverka is true, prob is empty, so a false verdict always carries its mismatch text.
        val itogi = if (sverka == true) "Сошлось с итогами справки до копейки"
            else prob.joinToString("; ").ifEmpty { "В справке нет итогов для сверки" }
        return Vypiska(
            "Т-Банк (PDF)", "", ops, sverka, itogi,
            neponyato = nerazobr, itogPrihod = popolneniya, itogRashod = rashody,
        )
    }

    /** Справка Т-Банка нового вида, которую разбираем по координатам слов. */
    fun etoSpravkaTb2(tekst: String): Boolean =
        "Дополнительно" in tekst && "Контрагент:" in tekst && Regex("\\d\\.\\d{2} RUB").containsMatchIn(tekst)

    /** Слово PDF: номер страницы и координаты. */
    data class Slovo(val str: Int, val x: Float, val y: Float, val t: String)

    /**
     * Reads a statement from positioned words page by page. Column positions, the account number
     * and the operation list carry over from one page to the next, so an operation that continues
     * onto the following page keeps collecting words.
     */
    fun tbankSpravka(slova: List<Slovo>, fio: Set<String>): Vypiska {
        // Операция справки: слова, разложенные по пяти колонкам.
        class Op(val schet: String) {
            val kol = List(5) { ArrayList<Slovo>() }
        }

        val ops = ArrayList<Op>()
        var schet = ""
        // Number of "RUB" words in the amount column, used as the expected operation count in the
        // final check.
        var rubley = 0
        var kolonki: List<Float>? = null
        var ot: LocalDate? = null
        var doDate: LocalDate? = null
        for (stranica in slova.groupBy { it.str }.toSortedMap().values) {
            // Sorting by y then x reads each page top to bottom, left to right, which the
            // index-based lookups below rely on.
            val stroka = stranica.sortedWith(compareBy<Slovo>({ it.y }, { it.x }))

            // The first 20-digit word after "счета:" becomes the account for operations started
            // from here on.
            val iSchet = stroka.indexOfFirst { it.t == "счета:" }.takeIf { it >= 0 }
            if (iSchet != null)
                stroka.drop(iSchet + 1).firstOrNull { Regex("^\\d{20}$").matches(it.t) }?.let { schet = it.t }

            // In "период с <date> по <date>" the dates sit two and four words after "период"; ot
            // keeps the first page's value and doDate the last. runCatching absorbs both a missing
            // word and a bad date.
            val iPeriod = stroka.indices.firstOrNull { stroka[it].t == "период" && stroka.getOrNull(it + 1)?.t == "с" }
            if (iPeriod != null) runCatching {
                if (ot == null) ot = LocalDate.parse(stroka[iPeriod + 2].t, DMY)
                doDate = LocalDate.parse(stroka[iPeriod + 4].t, DMY)
            }

            // Шапка таблицы: по ней определяются колонки и верх тела.
            val opisanie = stroka.firstOrNull { it.t == "Описание" }
            // The header row is recognised only when "Дополнительно" sits within 3 units of
            // "Описание" vertically.
            val dop = stroka.firstOrNull { it.t == "Дополнительно" && opisanie != null && abs(it.y - opisanie.y) < 3f }
            val shapkaY = if (opisanie != null && dop != null) {
                // Column x positions in the order date, amount, description, details, type; they
                // replace kolonki only when all five headers are found.
                val xs = listOf(
                    x(stroka, opisanie, "Дата"), x(stroka, opisanie, "Сумма"),
                    opisanie.x, dop.x, x(stroka, opisanie, "Пополнение/"),
                )
                if (xs.all { it != null }) kolonki = xs.map { it!! }
                // The header bottom is the lowest "операции" word up to 25 units below "Описание",
                // else 10 units below it; the body starts under that.
                stroka.filter { it.t == "операции" && it.y >= opisanie.y && it.y - opisanie.y < 25f }
                    .maxOfOrNull { it.y } ?: (opisanie.y + 10)
            } else -1f

            // Pages before the first recognised header are skipped entirely.
            val kolonkiStr = kolonki ?: continue
            // A page without a header and without any "Контрагент:" contributes nothing.
            if (shapkaY < 0f && stroka.none { it.t == "Контрагент:" }) continue
            // The body ends at the first closing word below the header, else it runs to the page
            // bottom.
            val konecY = stroka.filter { (it.t == "уважением," || it.t == "лицензия") && it.y > shapkaY }
                .minOfOrNull { it.y } ?: Float.MAX_VALUE
            val telo = stroka.filter { it.y > shapkaY + 1 && it.y < konecY - 1 }
            // Каждая операция начинается со слова «Контрагент:» в колонке «Дополнительно».
            val nachala = telo.filter { it.t == "Контрагент:" && kol(kolonkiStr, it) == 3 }.map { it.y }.sorted()
            // Offset of this page's first operation in ops, so page-local indices map into the
            // shared list.
            val bylo = ops.size
            for (y in nachala) ops += Op(schet)
            for (sl in telo) {
                if (sl.t == "Нет" || sl.t == "операций") continue
                // The word joins the last operation starting no lower than 2 units beneath it.
                // Words above the page's first start go to the previous page's last operation, and
                // are dropped if there is none.
                val n = nachala.indexOfLast { it <= sl.y + 2 }
                val op = if (n >= 0) ops[n + bylo] else ops.getOrNull(bylo - 1) ?: continue
                op.kol[kol(kolonkiStr, sl)].add(sl)
                if (kol(kolonkiStr, sl) == 1 && sl.t == "RUB") rubley++
            }
        }

        val stroki = ArrayList<VypStroka>()
        val nerazobr = ArrayList<String>()
        val povtory = HashMap<String, Int>()
        for (op in ops) {
            val data = tekst(op.kol[0])
            val summaT = tekst(op.kol[1])
            val opis = tekst(op.kol[2])
            val dopT = tekst(op.kol[3])
            val vid = tekst(op.kol[4])
            // Only the first date and the first hh:mm found in the date column are used.
            val den = Regex("\\d{2}\\.\\d{2}\\.\\d{4}").find(data)?.value
                ?.let { runCatching { LocalDate.parse(it, DMY) }.getOrNull() }
            val vremya = Regex("\\b\\d{2}:\\d{2}\\b").find(data)?.value
            val summa = Regex("($CHISLO)\\s*RUB").find(summaT)?.groupValues?.get(1)?.let { kop(it) }
            // Direction comes only from the type column's prefix; any other text leaves it null
            // and the operation goes to neponyato.
            val dohod = when {
                vid.startsWith("Пополнение") -> true
                vid.startsWith("Расход") -> false
                else -> null
            }
            if (den != null && summa != null && dohod != null) {
                // A dash placeholder counts as an empty value.
                val kontr = pole(dopT, "Контрагент").takeUnless { it == "—" || it == "-" } ?: ""
                val nazn = pole(dopT, "Назначение платежа").takeUnless { it == "—" || it == "-" } ?: ""
                // Parts are joined with " · "; kontragent and chelovek later read the text between
                // these separators.
                val opisanie = listOf(
                    opis,
                    kontr.takeIf { it.isNotEmpty() && !opis.contains(it, ignoreCase = true) },
                    nazn.takeIf { it.isNotEmpty() },
                ).filterNotNull().filter { it.isNotEmpty() }.joinToString(" · ")
                // A foreign counterparty reported by Svoi.chuzhoyKontragent rules out own;
                // otherwise any of the four checks marks it.
                val svoy = !Svoi.chuzhoyKontragent(" · $kontr", fio) && (Svoi.etoYa(kontr, fio) ||
                    Svoi.otMoegoIp(opisanie, fio) ||
                    Svoi.MEZHDU_SVOIMI_TB.containsMatchIn(opis) ||
                    Regex("(?iu)между своими|перевод себе").containsMatchIn(opisanie))
                // Одинаковые операции различаются порядковым номером повтора.
                val kl = "${op.schet}|$den|$vremya|$summa|$dohod|$opis|$kontr"
                // merge returns the running count for this key, 1 for the first copy and 2 for an
                // identical second one, so duplicates get distinct but repeatable hashes.
                val n = povtory.merge(kl, 1, Int::plus)!!
                stroki += VypStroka(den, vremya, abs(summa), dohod, opisanie.take(200), "", svoy, "tbs:" + sha("$kl|$n"))
            } else {
                nerazobr += "$data $summaT $opis $dopT $vid".take(300)
            }
        }
        val schetov = ops.map { it.schet }.distinct().size
        // true only if nothing was unparsed and the row count equals the RUB count: 12 RUB words
        // and 12 rows pass, while 11 rows give "Прочитал 11 из 12 сумм".
        val sverka = if (stroki.size + nerazobr.size == 0) null
            else nerazobr.isEmpty() && stroki.size == rubley
        // An account is reported only when every operation came from the same one.
        val schetItog = if (schetov == 1) ops.first().schet else ""
        val itogi = when (sverka) {
            true -> "Разобраны все ${stroki.size} операций (счетов: $schetov). Итогов в этой справке нет — сверил, что каждая сумма «RUB» прочитана"
            false -> "Прочитал ${stroki.size} из $rubley сумм" +
                (if (nerazobr.isNotEmpty()) ", не понял операций: ${nerazobr.size}" else "")
            null -> "В справке нет операций"
        }
        return Vypiska(
            "Т-Банк (PDF)", schetItog, stroki, sverka, itogi,
            nachalo = ot, konec = doDate, neponyato = nerazobr,
        )
    }

    /** X заголовка колонки, ближайшего по высоте к слову «Описание». */
    private fun x(stroka: List<Slovo>, opisanie: Slovo, nachalo: String): Float? =
        stroka.filter { it.t.startsWith(nachalo) && abs(it.y - opisanie.y) < 16f }
            .minByOrNull { abs(it.y - opisanie.y) }?.x

    /** Номер колонки слова по её левому краю. */
    private fun kol(kolonki: List<Float>, s: Slovo): Int =
        kolonki.indexOfLast { s.x >= it - 3 }.coerceAtLeast(0)

    /**
     * y is grouped into 3-unit bands so words on one visual line with slight jitter sort by x;
     * 100.2 and 101.9 both fall in band 33.
     */
    private fun tekst(l: List<Slovo>): String =
        l.sortedWith(compareBy<Slovo>({ it.str }, { (it.y / 3).toInt() }, { it.x }))
            .joinToString(" ") { it.t }
            .replace(Regex("\\s+"), " ").trim()

    /**
     * Lazily captures the text after "<nazv>:" up to the next known label or the end, so
     * "Контрагент: Name Назначение платежа: X" yields "Name"; nazv is inserted into the pattern
     * unescaped.
     */
    private fun pole(opis: String, nazv: String): String =
        Regex("$nazv:\\s*(.*?)\\s*(?:Карта отправителя:|Карта получателя:|Номер телефона:|Назначение платежа:|\$)")
            .find(opis)?.groupValues?.get(1)?.trim().orEmpty()

    /** Добавляет строки, дочитанные ИИ, и заново сверяет с итогами. */
    fun sDochitannymi(v: Vypiska, novye: List<VypStroka>): Vypiska {
        // Sums are recomputed over the original and added rows together.
        val vse = v.stroki + novye
        val dohod = vse.filter { it.dohod }.sumOf { it.summa }
        val rashod = vse.filter { !it.dohod }.sumOf { it.summa }
        // A missing total is treated as passing; null only when both totals are missing.
        val sv = when {
            v.itogPrihod == null && v.itogRashod == null -> null
            else -> (v.itogPrihod == null || v.itogPrihod == dohod) &&
                (v.itogRashod == null || v.itogRashod == rashod)
        }
        // neponyato is cleared because the added rows are taken to cover the unparsed ones.
        val nerazobr = emptyList<String>()
        val itogi = when (sv) {
            true -> "Сошлось с итогами до копейки (ИИ дочитал строк: ${novye.size})"
            false -> "После ИИ всё равно не сходится — проверьте суммы"
            null -> "ИИ дочитал строк: ${novye.size}, итогов для сверки нет"
        }
        return v.copy(stroki = vse, sverka = sv, sverkaTekst = itogi, neponyato = nerazobr)
    }

    /** Выписка Сбера в PDF; сверка по цепочке остатков. */
    fun sber(tekst: String, fio: Set<String> = emptySet()): Vypiska {
        // opis is mutable because continuation lines are appended after the row is created.
        class Op(
            val den: LocalDate, val vremya: String, val kat: String, val summa: Long,
            val dohod: Boolean, val ostatok: Long, var opis: String,
        )

        // Число мест, где остаток не равен предыдущему остатку плюс операция.
        fun shoditsya(ops: List<Op>): Int {
            /**
             * For each neighbouring pair, b's balance must equal a's plus or minus b's amount: a
             * at 10 000,00 followed by a 500,00 expense must show 9 500,00.
             */
            var plohih = 0
            for ((a, b) in ops.zipWithNext()) {
                if (b.ostatok != a.ostatok + if (b.dohod) b.summa else -b.summa) plohih++
            }
            return plohih
        }

        val ops = ArrayList<Op>()
        // Set after a main row so that only the very next dated line is read as its second line.
        var ozhidaesh = false
        for (raw in tekst.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val m1 = SB_1.find(line)
            if (m1 != null) {
                // A leading '+' marks income; an unparsable balance becomes 0, which then shows up
                // as chain breaks.
                val s = kop(m1.groupValues[4]) ?: continue
                ops += Op(
                    den = LocalDate.parse(m1.groupValues[1], DMY), vremya = m1.groupValues[2],
                    kat = m1.groupValues[3], summa = abs(s),
                    dohod = m1.groupValues[4].startsWith("+"),
                    ostatok = kop(m1.groupValues[5]) ?: 0L, opis = m1.groupValues[6],
                )
                ozhidaesh = true; continue
            }
            // Nothing is attached before the first operation, and MUSOR lines are ignored.
            if (ops.isEmpty() || MUSOR.containsMatchIn(line)) continue
            // Вторая строка операции: дата, код авторизации и описание.
            val m2 = if (ozhidaesh) SB_2.find(line) else null
            if (m2 != null) {
                ops.last().opis = (ops.last().opis + " " + m2.groupValues[1]).trim()
                ozhidaesh = false; continue
            }
            // Dated lines that are not an expected second line are dropped instead of being
            // appended.
            if (!Regex("^\\d{2}\\.\\d{2}\\.\\d{4}").containsMatchIn(line))
                ops.last().opis = (ops.last().opis + " " + line).trim()
        }
        // Порядок операций в выписке может быть любым, поэтому проверяем цепочку в обе стороны.
        val sovp = shoditsya(ops)
        val sovpRev = shoditsya(ops.reversed())
        // The smaller break count is reported, so a statement listed newest first still
        // reconciles.
        val vnutri = minOf(sovp, sovpRev)

        // A trailing three-capital-letter token is removed; an empty result falls back to the
        // category.
        val stroki = ops.mapIndexed { i, op ->
            val opisanie = op.opis.replace(Regex("\\s+[A-Z]{3}$"), "").ifEmpty { op.kat }
            val svoy = Svoi.etoYa(imya(opisanie), fio) ||
                Regex("(?iu)между своими|перевод себе|с карты на вклад|со вклада").containsMatchIn(opisanie)
            VypStroka(op.den, op.vremya, op.summa, op.dohod, opisanie.take(200), op.kat, svoy,
                "sb:" + sha("${op.den}|${op.vremya}|${op.summa}|${op.ostatok}|$i"))
        }
        // At least two operations are needed for one pair to check.
        val sch = when {
            ops.size < 2 -> null
            vnutri == 0 -> true
            else -> false
        }
        val chem = when (sch) {
            true -> "Цепочка остатков сошлась по всем ${ops.size} операциям"
            false -> "Остаток не сходится в $vnutri местах — возможно, новый шаблон выписки"
            null -> "Мало операций для сверки"
        }
        // остатки на начало и конец — по тому порядку, в котором цепочка сходится
        val hron = if (sovp <= sovpRev) ops else ops.reversed()
        // Opening balance is the first balance undone by its operation: an income of 1 000,00
        // leaving 5 000,00 means 4 000,00 before; the order is whichever had fewer breaks.
        return Vypiska("Сбер (PDF)", "", stroki, sch, chem,
            den1Balans = hron.firstOrNull()?.let { it.ostatok - (if (it.dohod) it.summa else -it.summa) },
            balans = hron.lastOrNull()?.ostatok)
    }

    /** CSV банка или экспорт ZenMoney. */
    fun csv(tekst: String, fio: Set<String> = emptySet()): Vypiska {
        // A header containing both "outcome" and "income" routes to zenmoney, which takes no fio.
        val pervaya = tekst.lineSequence().firstOrNull()?.lowercase() ?: ""
        if ("outcome" in pervaya && "income" in pervaya) return zenmoney(tekst)
        // Rows come from Import.razobrat together with a count of lines it skipped.
        val (strokiImporta, proshli) = Import.razobrat(tekst)
        val stroki = strokiImporta.mapIndexed { i, stroka ->
            VypStroka(
                den = stroka.den,
                vremya = stroka.vremya,
                summa = stroka.summa,
                dohod = stroka.dohod,
                opisanie = stroka.opisanie,
                kategoriyaBanka = stroka.kategoriyaBanka,
                svoy = Svoi.etoYa(stroka.opisanie, fio),
                klyuch = "csv:" + sha("${stroka.den}|${stroka.vremya}|${stroka.summa}|${stroka.dohod}|${stroka.opisanie}|$i"),
            )
        }
        val proshliTekst = when {
            proshli > 0 -> "Не понял строк: $proshli. В CSV нет остатков — сверить не с чем"
            else -> "В CSV нет остатков — сверить не с чем"
        }
        return Vypiska("CSV", "", stroki, sverka = null, sverkaTekst = proshliTekst)
    }

    /** Экспорт ZenMoney; переводы между разными счетами помечаются как свои. */
    fun zenmoney(tekst: String): Vypiska {
        // Blank lines are removed, so strochki[0] is the header line.
        val strochki = tekst.lines().filter { it.isNotBlank() }
        val raz = Import.razdelitel(strochki[0])
        // Header cells are lowercased so column lookups by name ignore case.
        val col = Import.yacheyki(strochki[0], raz).map { it.lowercase() }
        val stroki = strochki.drop(1).mapIndexedNotNull { i, line ->
            val yach = Import.yacheyki(line, raz)
            // A missing column gives index -1 and getOrElse returns "", so rows without an ISO
            // yyyy-MM-dd date are dropped.
            val den = runCatching {
                LocalDate.parse(yach.getOrElse(col.indexOf("date")) { "" })
            }.getOrNull() ?: return@mapIndexedNotNull null
            val otchislTekst = yach.getOrElse(col.indexOf("outcome")) { "" }.ifEmpty { "0" }
            // Values without a decimal separator get ".00" appended before kop; empty cells become
            // "0", and unparsable ones fall back to 0.
            val otchisl = kop(
                if ('.' !in otchislTekst && ',' !in otchislTekst) "$otchislTekst.00" else otchislTekst
            ) ?: 0L
            val dohodTekst = yach.getOrElse(col.indexOf("income")) { "" }.ifEmpty { "0" }
            val dohod = kop(
                if ('.' !in dohodTekst && ',' !in dohodTekst) "$dohodTekst.00" else dohodTekst
            ) ?: 0L

            // A transfer has both amounts set and different account names; missing name columns
            // both give null, which compare equal, so no transfer is flagged.
            val perevod = otchisl != 0L && dohod != 0L &&
                yach.getOrNull(col.indexOf("outcomeaccountname")) !=
                yach.getOrNull(col.indexOf("incomeaccountname"))
            // Description falls back from payee to comment to category name.
            val opisanie = yach.getOrElse(col.indexOf("payee")) { "" }
                .ifEmpty { yach.getOrElse(col.indexOf("comment")) { "" } }
                .ifEmpty { yach.getOrElse(col.indexOf("categoryname")) { "" } }
            // An outgoing amount wins; the row is income only when outcome is 0, so outcome 0 and
            // income 1500 give an income of 150000 kopecks.
            val summa = if (otchisl != 0L) abs(otchisl) else abs(dohod)
            // Rows with no amount on either side are dropped.
            if (summa == 0L) return@mapIndexedNotNull null
            VypStroka(
                den = den,
                vremya = null,
                summa = summa,
                dohod = otchisl == 0L,
                opisanie = opisanie.take(200),
                kategoriyaBanka = yach.getOrElse(col.indexOf("categoryname")) { "" }.substringAfterLast(" / "),
                svoy = perevod,
                klyuch = "zm:" + sha("$line|$i"),
            )
        }
        val predupre = "Перенос из ZenMoney: переводы между своими счетами пропускаю"
        return Vypiska("ZenMoney", "", stroki, sverka = null, sverkaTekst = predupre)
    }

    /** Выбор разборщика по типу файла; для PDF — по банку в тексте. */
    fun razobrat(tip: String, tekst: String, fio: Set<String>): Vypiska? = when (tip) {
        "pdf" -> when {
            // Markers are tested in order, so a text matching both patterns is parsed by tbank.
            Regex("(?iu)движение средств за период|т-банк|тбанк|tbank").containsMatchIn(tekst) ->
                tbank(tekst, fio)
            // With no marker both parsers run; maxBy keeps the first on a tie, which is tbank, and
            // null is returned if neither produced rows.
            Regex("(?iu)сбербанк|сбер|пао сбербанк").containsMatchIn(tekst) ->
                sber(tekst, fio)
            // Банк не опознан: берём разбор, давший больше строк.
            else -> listOf(tbank(tekst, fio), sber(tekst, fio))
                .maxBy { it.stroki.size }.takeIf { it.stroki.isNotEmpty() }
        }
        "1c" -> odinS(tekst, fio)
        "csv" -> csv(tekst, fio)
        else -> null
    }

    /** Описание для сравнения: без регистра, без четырёхзначных чисел и знаков. */
    fun normOpis(s: String): String =
        s.lowercase().replace('ё', 'е')
            .replace(Regex("(?<!\\d)\\d{4}(?!\\d)"), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim().take(40)

    /** Вид ключа строки: "csv:abc" -> "csv". */
    fun vidKlyucha(klyuch: String): String = klyuch.substringBefore(':', "")

    /** Вид выписки, из которой записана операция. */
    private fun vidZapisi(o: Operaciya): String =
        Regex("vyp:([^:|\\s]+):").find(o.syroe)?.groupValues?.get(1) ?: ""

    /** Та же ли это операция: дата, сумма, направление, затем время или начало описания. */
    fun takZhe(s: VypStroka, o: Operaciya): Boolean {
        // Date, amount and direction must all match before anything else is compared.
        if (o.den != s.den || o.summa != s.summa || o.dohod != s.dohod) return false
        // Записи из выписки того же вида уже сопоставлены по ключу.
        val vid = vidZapisi(o)
        // A record from a statement of the same key kind was already compared by exact key in
        // sopostavit step 1, so it is not matched loosely.
        if (vid.isNotEmpty() && vid == vidKlyucha(s.klyuch)) return false
        // When both sides carry a time, the times alone decide.
        if (s.vremya != null && o.vremya != null) return s.vremya == o.vremya
        val a = normOpis(s.opisanie)
        val b = normOpis(o.opisanie)
        // The shared prefix must reach 12 characters or the whole shorter text: "оплата такси"
        // against "оплата такси поездка" shares 12 and matches.
        val obshchiyPrefiks = a.zip(b).takeWhile { (x, y) -> x == y }.size
        return obshchiyPrefiks >= minOf(12, minOf(a.length, b.length)) && minOf(a.length, b.length) > 0
    }

    /**
     * chto is one of "uzhe", "svoy" or "novaya"; nayden is set only when an earlier push or sms
     * record was matched.
     */
    data class Reshenie(val s: VypStroka, val chto: String, val nayden: Operaciya? = null)

    /**
     * Decides for each statement row whether it is already stored, an own transfer, or new.
     */
    fun sopostavit(stroki: List<VypStroka>, est: List<Operaciya>): List<Reshenie> {
        /**
         * Working copy from which push and sms matches are removed, so one such record matches at
         * most one row.
         */
        val vse = est.toMutableList()
        /**
         * Only records that came from statements can be consumed in steps 1 and 2, each at most
         * once, so two identical rows need two existing records.
         */
        val svobodnye = est.filter { it.istochnik == "vypiska" }.toMutableList()
        val uzhe = BooleanArray(stroki.size)

        // 1) Точное совпадение ключа или нормализованного описания с уже загруженными строками.
        stroki.forEachIndexed { i, s ->
            val klStroki = kl(s.den, s.summa, s.dohod, s.opisanie)
            // If any record of any source already carries this key, the row counts as stored even
            // when no free record is left to consume.
            if (est.any { "vyp:${s.klyuch}" in it.syroe }) {
                vzyat(svobodnye) { "vyp:${s.klyuch}" in it.syroe }
                    ?: vzyat(svobodnye) { kl(it.den, it.summa, it.dohod, it.opisanie) == klStroki }
                uzhe[i] = true
            } else if (vzyat(svobodnye) { kl(it.den, it.summa, it.dohod, it.opisanie) == klStroki } != null)
                uzhe[i] = true
        }
        // 2) Нестрогое совпадение для оставшихся.
        stroki.forEachIndexed { i, s ->
            if (!uzhe[i] && vzyat(svobodnye) { takZhe(s, it) } != null) uzhe[i] = true
        }

        /**
         * Order of checks: matched, own transfer already recorded, own transfer, push or sms
         * match, new.
         */
        return stroki.mapIndexed { i, s ->
            when {
                uzhe[i] -> Reshenie(s, "uzhe")
                // Свой перевод уже записан как перевод между своими.
                s.svoy && est.any { op ->
                    op.summa == s.summa && abs(op.den.toEpochDay() - s.den.toEpochDay()) <= 2 &&
                        op.koshelek != "ip" &&
                        (op.kategoriya in SVOI_KAT || op.syroe.startsWith("[свой перевод?] "))
                } -> Reshenie(s, "uzhe")
                // An own transfer that is not recorded yet is left for zapisat to pair.
                s.svoy -> Reshenie(s, "svoy")
                else -> {
                    // Та же операция, пришедшая раньше из push или sms.
                    val izPushSms = vse.firstOrNull { op ->
                        !(op.summa != s.summa && "|orig:${s.summa}|" !in op.syroe) &&
                            op.dohod == s.dohod && abs(op.den.toEpochDay() - s.den.toEpochDay()) <= 2 &&
                            op.istochnik in setOf("push", "sms")
                    }
                    // The record is removed so a second identical row cannot claim it, and it is
                    // returned so zapisat can confirm it.
                    if (izPushSms != null) {
                        vse.remove(izPushSms)
                        Reshenie(s, "uzhe", izPushSms)
                    } else Reshenie(s, "novaya")
                }
            }
        }
    }

    /** Ключ сравнения строки выписки и операции. */
    private fun kl(den: LocalDate, summa: Long, dohod: Boolean, opisanie: String): String =
        "$den|$summa|$dohod|${normOpis(opisanie)}"

    /** Забирает из списка первую подходящую операцию. */
    private fun vzyat(list: MutableList<Operaciya>, usl: (Operaciya) -> Boolean): Operaciya? =
        list.firstOrNull(usl)?.also { list.remove(it) }

    /** Скрывает дубли операций из выписок, загруженных несколько раз. */
    fun skrytDubli(c: Context): Int {
        // Hides extra copies of statement operations from the last three years.
        val baza = Baza.poluchit(c)
        // Records already marked |dubl| are skipped, so repeated runs do not touch them again.
        val seichas = baza.zaDniVse(LocalDate.now().minusYears(3), LocalDate.now())
            .filter { it.istochnik == "vypiska" && "|dubl|" !in it.syroe }
        // Copies must agree on date, amount, direction, wallet and normalised description.
        val gruppy = seichas.groupBy {
            "${it.den}|${it.summa}|${it.dohod}|${it.koshelek}|${normOpis(it.opisanie)}"
        }
        var skryto = 0
        for (gruppa in gruppy.values.filter { it.size > 1 }) {
            // Оставляем столько операций, сколько их пришло в одном импорте.
            val ostavit = gruppa.groupBy { "\\|imp:(\\d+)\\|".toRegex().find(it.syroe)?.groupValues?.get(1) ?: "?" }
                .values.maxOf { it.size }
            // Keeps categorised records first, then those with a time, then the lower id. If
            // import 5 added two copies and import 7 one, ostavit is 2 and one of the three is
            // hidden.
            for (o in gruppa.sortedWith(compareByDescending<Operaciya> { it.kategoriya.isNotEmpty() }
                .thenByDescending { it.vremya != null }
                .thenBy { it.id }).drop(ostavit)) {
                // Hidden rather than deleted, with a marker appended to syroe so the record drops
                // out of the next scan.
                baza.izmenit(o.copy(sostoyanie = "skryto", syroe = o.syroe + "|dubl|"))
                skryto++
            }
        }
        return skryto
    }

    /** Кошелёк для строки по режиму импорта и запомненному выбору. */
    fun koshelek(s: VypStroka, rezhim: String, pamyat: String?): String = when (rezhim) {
        "ip" -> "ip"
        "smesh" -> pamyat ?: run {
            // Without a remembered choice, income goes to "ip" when the description holds a
            // person's name or mentions a booking or payment platform; expenses go to "lichnoe".
            val vIp = s.dohod && (imya(s.opisanie) != s.opisanie ||
                Banki.pohozheNaCheloveka(s.opisanie) || chelovek(s.opisanie) ||
                PLOSHCHADKI.containsMatchIn("${s.opisanie} ${s.kategoriyaBanka}"))
            if (vIp) "ip" else "lichnoe"
        }
        "lichnoe" -> "lichnoe"
        else -> pamyat ?: "lichnoe"
    }

    /** Контрагент: часть описания после " · ", иначе имя из описания. */
    fun kontragent(opis: String): String {
        // Takes the text between the first and second " · ": "Оплата · Name · purpose" gives
        // "Name"; without a separator a name is extracted from the whole text.
        val chast = opis.substringAfter(" · ", "").substringBefore(" · ").trim()
        return chast.ifEmpty { imya(opis) }
    }

    /**
     * Люди, которым регулярно (не меньше трёх месяцев, не больше двух раз в месяц)
     * уходят крупные суммы — вероятные собственники сдаваемого жилья.
     */
    fun sobstvenniki(stroki: List<VypStroka>): Set<String> =
        stroki.filter { !it.dohod && !it.svoy && it.summa >= 500_000L && chelovek(it.opisanie) }
            .groupBy { kontragent(it.opisanie) }
            .filterValues { ops ->
                val poMesyacam = ops.groupBy { YearMonth.from(it.den) }
                // 500_000 kopecks is 5 000,00; a counterparty qualifies with at least three
                // distinct months and no month holding more than two payments.
                poMesyacam.size >= 3 && poMesyacam.values.all { it.size <= 2 }
            }.keys

    /**
     * Only date, time, amount, direction and description are carried over; the other fields take
     * their defaults.
     */
    fun izOperacii(o: Operaciya): VypStroka =
        VypStroka(o.den, o.vremya, o.summa, o.dohod, o.opisanie)

    /** Похож ли контрагент на частное лицо. */
    fun chelovek(opis: String): Boolean {
        // Only the text after the first " · " is tested; it must look like a capitalised name with
        // one or two more words or initials and contain no legal-form or bank word.
        val chast = opis.substringAfter(" · ", "").substringBefore(" · ").trim()
        return chast.isNotEmpty() &&
            Regex("^[А-ЯЁ][А-ЯЁа-яё-]+(?:\\s+[А-ЯЁ][А-ЯЁа-яё-]*\\.?){1,2}$").matches(chast) &&
            !Regex("(?iu)(?<![\\p{L}])(ооо|ао|пао|зао|ип|банк|тбанк|сбербанк)(?![\\p{L}])").containsMatchIn(chast)
    }

    /** Итог записи выписки. */
    data class Itog(val zapisano: Int, val podtverzhdeno: Int, val svoih: Int, val uzhe: Int)

    /**
     * Stores the decisions from sopostavit and returns counts per outcome.
     */
    fun zapisat(c: Context, v: Vypiska, resheniya: List<Reshenie>, rezhim: String = "pamyat"): Itog {
        val baza = Baza.poluchit(c)
        /**
         * Name variants of the owner, used to spot transfers involving the owner's IP.
         */
        val svoi = Svoi.varianty(Svoi.fio(c))
        /**
         * Landlord detection runs only in mixed mode on a personal statement.
         */
        val sobstvennikiVypiski = if (rezhim == "smesh" && !v.dlyaIp) sobstvenniki(v.stroki) else emptySet<String>()
        val db = baza.writableDatabase
        /**
         * The journal row is inserted first so its id can be embedded in every stored operation;
         * zapisano is updated at the end.
         */
        val ins = ContentValues().apply {
            put("kogda", System.currentTimeMillis())
            put("istochnik", v.istochnik); put("schet", v.schet)
            put("ot", v.stroki.minOfOrNull { it.den }?.toString())
            put("do_", v.stroki.maxOfOrNull { it.den }?.toString())
            put("strok", resheniya.size); put("zapisano", 0)
            put("koshelek", if (v.dlyaIp) "ip" else rezhim)
            put("sverka", when (v.sverka) { true -> "сошлось"; false -> "не сошлось"; null -> "не с чем" })
        }
        /**
         * insert returns the new row id; the marker built from it lets skrytDubli group records by
         * import.
         */
        val idImporta = db.insert("importy", null, ins)
        val vshitKl = "|imp:$idImporta|"

        // Правила, безопасные для операций за полгода вместе с новыми строками.
        val segodnya = LocalDate.now()
        /**
         * Rules are checked against six months of records plus the new rows as unsaved operations,
         * and only those for which Pravila.opasno returns null are applied.
         */
        val est = baza.zaDniVse(segodnya.minusMonths(6), segodnya)
        val novye = resheniya.filter { it.chto == "novaya" }.map {
            Operaciya(summa = it.s.summa, dohod = it.s.dohod, kategoriya = "", opisanie = it.s.opisanie, den = it.s.den)
        }
        val vse = est + novye
        val pravila = Pravila.vse(c).filter { Pravila.opasno(it, vse) == null }

        /**
         * Loaded once for the whole loop instead of once per row.
         */
        val kartyCache = Karty.vse(c)
        var zapisano = 0; var podtverzhdeno = 0; var svoih = 0; var uzheC = 0
        for (r in resheniya) {
            val s = r.s
            when (r.chto) {
                "uzhe" -> {
                    uzheC++
                    r.nayden?.takeIf { it.sostoyanie == "podtverdit" }?.let {
                        // Only a matched push or sms record awaiting confirmation is confirmed.
                        baza.podtverdit(it); podtverzhdeno++
                    }
                }
                "svoy" -> {
                    svoih++
                    if (v.dlyaIp)
                        // On an IP statement the pair is created with the direction reversed, the
                        // other side of the same transfer.
                        Svoi.obespechitParu(c, s.summa, s.den, !s.dohod, s.klyuch + vshitKl)
                    else if (!Svoi.MEZHDU_SVOIMI_TB.containsMatchIn(s.opisanie) &&
                        !Svoi.KOPILKA_TB.containsMatchIn(s.opisanie) &&
                        Biznes.vkl(c) && Svoi.sIp(s.opisanie, svoi))
                        // On a personal statement a pair is created only for transfers involving
                        // the IP, not for moves between own accounts or savings, and only when
                        // Biznes.vkl is on.
                        Svoi.obespechitParu(c, s.summa, s.den, s.dohod, s.klyuch + vshitKl)
                }
                else -> {
                    // Расход собственнику жилья относится к ИП.
                    val arendatorIp = !s.dohod && kontragent(s.opisanie) in sobstvennikiVypiski
                    // Input for Import.kategoriya when none of the special rules below applies.
                    val stroka = Import.Stroka(s.den, s.vremya, s.summa, s.dohod, s.opisanie, s.kategoriyaBanka)
                    // The first matching branch wins, so a commission is never labelled a loan
                    // payment, and on an IP statement generic "Прочие доходы" becomes "Продажи".
                    val katBanka = when {
                        v.dlyaIp && s.dohod -> Kategorii.uznat(s.opisanie, true)
                            .let { if (it == "Прочие доходы") "Продажи" else it }
                        v.dlyaIp && Regex("(?iu)налог|енп|страхов\\S* взнос|уфк").containsMatchIn("${s.opisanie} ${s.kategoriyaBanka}") ->
                            "Налоги и сборы"
                        Regex("(?iu)комисси").containsMatchIn("${s.opisanie} ${s.kategoriyaBanka}") -> "Комиссии банка"
                        // Платёж самому банку — погашение кредита.
                        !s.dohod && Regex("(?iu)·\\s*(?:ао|пао)?\\s*[«\"]?(?:т-?банк|тинькофф|сбербанк)").containsMatchIn(s.opisanie) ->
                            "Кредиты и долги"
                        s.dohod && KREDIT_VYDAN.containsMatchIn("${s.opisanie} ${s.kategoriyaBanka}") ->
                            "Кредит получен"
                        arendatorIp -> "Аренда собственнику"
                        else -> Import.kategoriya(stroka)
                    }
                    // IP statements and landlord payments go to "ip"; otherwise the wallet follows
                    // the mode and the choice remembered for this description.
                    val kosh = if (!v.dlyaIp && !arendatorIp)
                        koshelek(s, rezhim, Koshelek.vspomnit(c, s.opisanie, s.dohod))
                    else "ip"
                    // Запоминаем собственника, чтобы следующие платежи шли туда же.
                    if (arendatorIp) {
                        // The landlord's name is remembered with wallet "ip" and category "Аренда
                        // собственнику" for later imports.
                        val k = kontragent(s.opisanie)
                        Koshelek.zapomnit(c, k, false, "ip")
                        baza.zapomnit(k, false, "Аренда собственнику")
                    }
                    // syroe starts with "vyp:<key>|imp:<id>|", which sopostavit, vidZapisi and
                    // skrytDubli search for later.
                    val operaciya = Operaciya(
                        summa = s.summa, dohod = s.dohod,
                        kategoriya = katBanka, opisanie = s.opisanie.ifEmpty { katBanka },
                        den = s.den, vremya = s.vremya, istochnik = "vypiska",
                        bank = v.istochnik.substringBefore(" ("), koshelek = kosh,
                        syroe = "vyp:${s.klyuch}$vshitKl ${s.kategoriyaBanka}".trim(),
                    )
                    // Rules run on a copy carrying the new id; the record is then reloaded, and
                    // card rules apply only when PlatezhArendy.razlozhit returns false.
                    val id = baza.dobavit(operaciya)
                    Pravila.primenit(c, operaciya.copy(id = id), pravila)
                    baza.odna(id)?.let { if (!PlatezhArendy.razlozhit(c, it)) Karty.primenit(c, it, kartyCache) }
                    zapisano++
                }
            }
        }
        /**
         * Own transfers count toward zapisano in the journal.
         */
        baza.writableDatabase.execSQL("UPDATE importy SET zapisano = ? WHERE id = ?", arrayOf(zapisano + svoih, idImporta))
        Izmeneniya.otmetit()
        return Itog(zapisano, podtverzhdeno, svoih, uzheC)
    }

    /** Запись журнала импортов. */
    data class Zagruzka(
        val id: Long, val kogda: Long, val istochnik: String, val schet: String,
        val ot: LocalDate?, val doVkl: LocalDate?, val strok: Int, val zapisano: Int,
        val koshelek: String, val sverka: String, val otmenen: Boolean,
    )

    /**
     * Newest imports first; the lambda's c shadows the Context and is the Cursor.
     */
    fun zhurnal(c: Context): List<Zagruzka> =
        Baza.poluchit(c).readableDatabase.rawQuery(
            "SELECT id, kogda, istochnik, schet, ot, do_, strok, zapisano, koshelek, sverka, otmenen " +
                "FROM importy ORDER BY id DESC", null,
        ).use { c ->
            val r = mutableListOf<Zagruzka>()
            /**
             * Dates were stored via LocalDate.toString, so LocalDate.parse reads them back;
             * otmenen is stored as an integer where 1 means true.
             */
            while (c.moveToNext()) r += Zagruzka(
                c.getLong(0), c.getLong(1), c.getString(2), c.getString(3),
                c.getString(4)?.let(LocalDate::parse), c.getString(5)?.let(LocalDate::parse),
                c.getInt(6), c.getInt(7), c.getString(8), c.getString(9), c.getInt(10) == 1,
            )
            r
        }

    /** Краткая справка о файле: тип, размер и первые строки текста. */
    fun diagnostika(c: Context, bytes: ByteArray): String {
        // Uses the same detection and text extraction as izBaytov, but only shows the text without
        // parsing it.
        val tip = tip(bytes)
        val text = when (tip) {
            "pdf" -> Pdf.tekst(c, bytes)
            "xlsx" -> Xlsx.stroki(bytes)?.let { Xlsx.vCsv(it) }
            else -> tekst(bytes)
        }
        // Integer division rounds down, so a file under 1024 bytes shows 0 KB.
        val kb = bytes.size / 1024
        // At most 14 non-blank lines, each cut to 110 characters.
        val pervye = if (text == null) "Текст не извлёкся (скан или пароль?)."
            else {
                val strok = text.lines().filter { it.isNotBlank() }
                "Первые строки:\n" + strok.take(14).joinToString("\n") { it.take(110) }
            }
        return "Тип: $tip, $kb КБ. $pervye"
    }

    /**
     * Returns null when the stream cannot be opened or no parser produced a result.
     */
    fun izFayla(c: Context, uri: Uri): Vypiska? =
        c.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { izBaytov(c, it) }

    /** ФИО владельца из первых строк выписки. */
    fun vladelec(tekst: String): String? {
        // Only the first 40 lines are checked; a whole line must be three capitalised words, the
        // last ending in one of the listed suffixes.
        val strok = tekst.lines().take(40).map { it.trim() }
        return strok.firstOrNull { s ->
            Regex("^[А-ЯЁ][а-яё-]+\\s+[А-ЯЁ][а-яё]+\\s+[А-ЯЁ][а-яё]+(?:вич|вна|чна|ична|инична|оглы|кызы)$")
                .matches(s)
        }
    }

    /** Есть ли в выписке переводы от моего ИП. */
    fun estMoyoIp(v: Vypiska, fio: Set<String>): Boolean =
        v.stroki.any { Svoi.otMoegoIp(it.opisanie, fio) }

    /**
     * Returns null when PDF or Excel text cannot be extracted or no parser applies.
     */
    fun izBaytov(c: Context, bytes: ByteArray): Vypiska? {
        val tip = tip(bytes)
        val tekst = when (tip) {
            "pdf" -> Pdf.tekst(c, bytes) ?: return null
            "xlsx" -> {
                val xlsxTab = Xlsx.stroki(bytes) ?: return null
                Xlsx.vCsv(xlsxTab) ?: return null
            }
            else -> tekst(bytes)
        }
        // ФИО ещё не задано — берём его из шапки выписки.
        if (Svoi.fio(c).isBlank()) vladelec(tekst)?.let { Svoi.zapisatFio(c, it) }

        // Справку Т-Банка нового вида разбираем по координатам слов.
        if (tip == "pdf" && etoSpravkaTb2(tekst)) {
            // If word extraction fails, the text-based parsers below are used instead.
            Pdf.slova(c, bytes)?.let { return tbankSpravka(it, Svoi.varianty(Svoi.fio(c))) }
        }
        // Excel уже переведён в CSV.
        val t = razobrat(if (tip == "xlsx") "csv" else tip, tekst, Svoi.varianty(Svoi.fio(c))) ?: return null
        // Excel files are parsed as CSV and then relabelled so the journal shows the real source.
        return if (tip == "xlsx") t.copy(istochnik = "Excel") else t
    }
}
