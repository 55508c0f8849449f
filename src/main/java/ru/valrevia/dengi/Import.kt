package ru.valrevia.dengi

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Импорт операций из выгрузки банка (CSV).
 * Распознаёт заголовок, даже если выше него есть другие строки, разделитель ; , или табуляцию,
 * поля в кавычках, числа с пробелом-разделителем разрядов и запятой, даты
 * нескольких видов, доходы и расходы в одной или в РАЗНЫХ колонках.
 */
object Import {

    data class Stroka(
        val den: LocalDate,
        val vremya: String?,
        val summa: Long,            // копейки, всегда > 0
        val dohod: Boolean,
        val opisanie: String,
        val kategoriyaBanka: String,
    )

    data class Itog(val dobavleno: Int, val dubley: Int, val propushcheno: Int)

    // Слова банка (В НИЖНЕМ РЕГИСТРЕ) → наша категория.
    private val KATEGORII_BANKA = listOf(
        "супермаркет" to "Продукты",
        "продукт" to "Продукты",
        "ресторан" to "Кафе и доставка",
        "фастфуд" to "Кафе и доставка",
        "кафе" to "Кафе и доставка",
        "доставк" to "Кафе и доставка",
        "такси" to "Транспорт",
        "транспорт" to "Транспорт",
        "ж/д" to "Транспорт",
        "авиа" to "Транспорт",
        "топливо" to "Авто",
        "азс" to "Авто",
        "авто" to "Авто",
        "аптек" to "Здоровье",
        "медицин" to "Здоровье",
        "здоровье" to "Здоровье",
        "мобильн" to "Связь и интернет",
        "связь" to "Связь и интернет",
        "одежда" to "Одежда и обувь",
        "обувь" to "Одежда и обувь",
        "красота" to "Красота",
        "развлечен" to "Развлечения",
        "кино" to "Развлечения",
        "образован" to "Образование",
        "книг" to "Образование",
        "животн" to "Животные",
        "цвет" to "Подарки",
        "подарк" to "Подарки",
        "жкх" to "Дом и ЖКХ",
        "дом и ремонт" to "Дом и ЖКХ",
        "ремонт" to "Дом и ЖКХ",
        "наличн" to "Наличные",
        "перевод" to "Переводы людям",
        "маркетплейс" to "Маркетплейсы",
        "госуслуг" to "Налоги и сборы",
        "налог" to "Налоги и сборы",
        "кредит" to "Кредиты и долги",
        "подписк" to "Подписки",
        "цифров" to "Подписки",
    )

    private val FORMATY_DATY = listOf(
        "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy",
    )

    /** Главный разделитель: та кандидатура, что встречается в строке чаще всего. */
    fun razdelitel(zagolovok: String): Char =
        listOf(';', ',', '\t').maxBy { k -> zagolovok.count { it == k } }

    /** Разбивка строки: учитывает кавычки и разделитель внутри ячейки. */
    fun yacheyki(s: String, razd: Char): List<String> {
        val res = ArrayList<String>()
        val b = StringBuilder()
        var v = false
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            when {
                // Inside quotes a doubled quote stands for one literal quote; the extra i++ skips
                // the second one.
                ch == '"' && v && i + 1 < s.length && s[i + 1] == '"' -> { b.append('"'); i++ }
                ch == '"' -> v = !v
                ch == razd && !v -> { res.add(b.toString().trim()); b.setLength(0) }
                else -> b.append(ch)
            }
            i++
        }
        // The last cell has no closing delimiter, so it is added here. An empty line gives one
        // empty cell, and a trailing delimiter gives a trailing empty cell.
        res.add(b.toString().trim())
        return res
    }

    /** "-29 700,00 ₽" → -2970000 (копейки со знаком). */
    fun summa(s: String): Long? {
        // Non-breaking spaces and the U+2212 minus are normalised first so the later space removal
        // and number parsing handle them.
        val o = s.replace('\u00A0', ' ').replace('\u2212', '-')
            .replace(" ", "").replace(",", ".").replace("₽", "").replace("RUB", "")
            .toDoubleOrNull() ?: return null
        // Rounding absorbs double error: "-29 700,00 ₽" becomes -29700.0, then -2970000 kopecks.
        return Math.round(o * 100)
    }

    /** Дата + необязательное время. Понимает и текст ("dd.MM.yyyy" и др.), и
     *  серийный номер даты Excel (число в 20000–80000). */
    fun data(s: String): Pair<LocalDate, String?>? {
        val t = s.trim()
        // Серийная дата Excel: дробная часть = доля суток → даём дату и время.
        t.replace(',', '.').toDoubleOrNull()?.let { serial ->
            if (serial in 20000.0..80000.0) {
                // Excel counts serial days from 1899-12-30, so the integer part is a day offset
                // and the fraction is the share of a day: 0.5 becomes 720 minutes, "12:00".
                val base = LocalDate.of(1899, 12, 30)
                val den = base.plusDays(serial.toLong())
                val minuty = Math.round((serial - serial.toLong()) * 1440).toInt()
                val vremya = if (minuty > 0) "%02d:%02d".format(minuty / 60, minuty % 60) else null
                return den to vremya
            }
        }
        for (f in FORMATY_DATY) {
            val fmt = DateTimeFormatter.ofPattern(f)
            if (f.contains("HH")) {
                runCatching { LocalDateTime.parse(t, fmt) }
                    .getOrNull()?.let { dt ->
                        return dt.toLocalDate() to "%02d:%02d".format(dt.hour, dt.minute)
                    }
            } else {
                runCatching { LocalDate.parse(t, fmt) }
                    .getOrNull()?.let { return it to null }
            }
        }
        return null
    }

    /** Чистый разбор CSV → операции (без записи в базу). */
    fun razobrat(tekst: String): Pair<List<Stroka>, Int> {
        // The BOM is stripped so the first header cell still matches. Blank lines are dropped and
        // never counted as skipped.
        val stroki = tekst.removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
        // Выше заголовка могут быть другие строки — ищем среди первых 40 строку, где
        // есть дата и хоть одно слово про сумму/операцию.
        val nomer = stroki.take(40).indexOfFirst {
            val n = it.lowercase()
            n.contains("дата") && Regex("сумма|приход|расход|дебет|кредит|поступлен|списан").containsMatchIn(n)
        }.coerceAtLeast(0)
        val svod = stroki.drop(nomer)
        // Needs a header plus at least one data row.
        if (svod.size < 2) return emptyList<Stroka>() to 0

        val razd = razdelitel(svod[0])
        val шапка = yacheyki(svod[0], razd).map { it.lowercase() }

        // Первая колонка, где есть хоть одно из слов и нет запретного.
        fun ки(vararg ключи: String, запрет: String? = null): Int =
            шапка.indexOfFirst { h -> ключи.any { h.contains(it) } && (запрет == null || !h.contains(запрет)) }

        // The operation date is preferred over other date columns.
        val idDaty = ки("дата операции").takeIf { it >= 0 } ?: ки("дата")
        val idPlatezh = ки("сумма платежа").takeIf { it >= 0 }
            ?: ки("сумма операции", запрет = "округлен").takeIf { it >= 0 }
            ?: ки("сумма")
        val idPrihod = ки("приход", "поступлен", "зачислен", "кредит")
        val idRashod = ки("расход", "списан", "дебет")
        val idOpis = ки("описание").takeIf { it >= 0 }
            ?: ки("назначение", "контрагент", "получатель", "место")
        val idKat = ки("категория")
        val idStatus = ки("статус")

        if (idDaty < 0 || (idPlatezh < 0 && idPrihod < 0 && idRashod < 0)) {
            // Without a date or any amount column, every data row counts as skipped.
            return emptyList<Stroka>() to svod.size - 1
        }

        val res = ArrayList<Stroka>()
        var propusk = 0
        for (строка in svod.drop(1)) {
            val кол = yacheyki(строка, razd)
            // Отклонённые операции пропускаем.
            if (idStatus >= 0) {
                val статус = кол.getOrNull(idStatus)?.uppercase()
                if (статус != null && (статус == "FAILED" || статус.contains("ОТКЛОН"))) continue
            }
            val дата = кол.getOrNull(idDaty)?.let { data(it) }
            val сумма = if (idPlatezh >= 0) {
                кол.getOrNull(idPlatezh)?.let { summa(it) }
            } else {
                // Доход и расход в разных колонках: нулевой приход не считается.
                val доход = кол.getOrNull(idPrihod)?.let { summa(it) }?.takeIf { it != 0L }
                доход ?: кол.getOrNull(idRashod)?.let { summa(it) }?.let { -Math.abs(it) }
            }
            // Rows with a zero amount are dropped, which keeps Stroka.summa above zero.
            if (дата == null || сумма == null || сумма == 0L) { propusk++; continue }
            res.add(Stroka(
                дата.first, дата.second, Math.abs(сумма), сумма > 0,
                (кол.getOrNull(idOpis) ?: "").take(60),
                кол.getOrNull(idKat) ?: "",
            ))
        }
        return res to propusk
    }

    /** Категория операции: для дохода — по описанию и категории банка,
     *  для расхода — сначала слова банка, иначе по описанию. */
    fun kategoriya(s: Stroka): String {
        // Income never uses the bank word table.
        if (s.dohod) return Kategorii.uznat(s.opisanie + " " + s.kategoriyaBanka, true)
        val k = s.kategoriyaBanka.lowercase()
        // The first match in list order wins, so "транспорт" coming before "авто" sends
        // "автотранспорт" to Транспорт.
        KATEGORII_BANKA.firstOrNull { k.contains(it.first) }?.let { return it.second }
        return Kategorii.uznat(s.opisanie, false)
    }

    @Throws(FileNotFoundException::class)
    fun prochitat(c: Context, uri: Uri): String {
        // A null stream gives empty text, so nothing is imported.
        val bytes = c.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return ""
        val s = String(bytes, Charsets.UTF_8)
        // U+FFFD appears when the bytes are not valid UTF-8, so the text is decoded again as
        // windows-1251.
        if (s.contains('\uFFFD')) return String(bytes, Charset.forName("windows-1251"))
        return s
    }

    /** Полный цикл по файлу: чтение, разбор, запись новых операций без дублей. */
    @Throws(FileNotFoundException::class)
    fun izFayla(c: Context, uri: Uri): Itog {
        val (spisok, propusk) = razobrat(prochitat(c, uri))
        val baza = Baza.poluchit(c)
        var dob = 0; var dub = 0
        spisok.forEach { s ->
            if (baza.estPokhozhaya(s.den, s.summa, s.dohod)) { dub++; return@forEach }
            baza.dobavit(Operaciya(0, s.summa, s.dohod, kategoriya(s),
                s.opisanie.ifBlank { kategoriya(s) }, s.den, s.vremya, "import"))
            dob++
        }
        Izmeneniya.otmetit()
        return Itog(dob, dub, propusk)
    }
}
