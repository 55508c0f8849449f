package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.comparisons.compareBy

/**
 * Сезонный учёт посуточной сдачи: помесячный P&L по объектам из отчёта PMS или из списка броней,
 * хранение в SQLite и напоминания о среднесрочной сдаче.
 */
object Sezon {

    private const val PREF = "dengi_sezon"
    private fun taby(c: Context): SQLiteDatabase = Baza.poluchit(c).writableDatabase

    private val DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** Опознаёт отчёт PMS по шапке «Отчёт с …» и строке колонок «Объект;Доход;Расход». */
    fun etoOtchetPms(tekst: String): Boolean {
        // Only the header check drops the BOM and leading whitespace. The column line may appear
        // anywhere in the text.
        val zagolovok = tekst.removePrefix("\uFEFF").trimStart()
        return zagolovok.startsWith("Отчёт с") && tekst.contains("Объект;Доход;Расход")
    }

    /**
     * Разбор CSV-отчёта PMS.
     * Возвращает (месяц начала периода, строки по объектам, выходит ли период за этот месяц)
     * или null, если в первой строке нет шапки «Отчёт с … по …».
     */
    fun razobrat(tekst: String): Triple<YearMonth, List<SezonStroka>, Boolean>? {
        val stroki = tekst.removePrefix("\uFEFF").lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val shapka = Regex("""Отчёт с (\d{2}\.\d{2}\.\d{4}) по (\d{2}\.\d{2}\.\d{4})""")
            .find(stroki.firstOrNull().orEmpty()) ?: return null
        // A header whose digits form no valid date makes parse throw instead of returning null.
        val s = LocalDate.parse(shapka.groupValues[1], DATE_FORMAT)
        val po = LocalDate.parse(shapka.groupValues[2], DATE_FORMAT)
        val mesyac = YearMonth.from(s)
        val result = ArrayList<SezonStroka>()
        // Blank lines are already gone, so these two are the title line and the column line.
        for (sRaw in stroki.drop(2)) {            // первые две строки пропускаются
            val p = sRaw.split(';')
            if (p.size < 9 || p[0] == "Итого") continue
            result.add(SezonStroka(
                mesyac = mesyac,
                obyekt = p[0],
                dohod = kopParse(p[1]),
                rashod = kopParse(p[2]),
                komissiya = kopParse(p[3]),
                pribyl = kopParse(p[4]),
                zagruzka = p[5].replace(',', '.').toDoubleOrNull() ?: 0.0,
                adr = kopParse(p[6]),
                broney = p[8].toIntOrNull() ?: 0
            ))
        }
        // All rows are assigned to the start month. The flag is true when the period ends in a
        // later month.
        return Triple(mesyac, result, YearMonth.from(po) != mesyac)
    }

    /** Сумма ячейки в копейках; пустая или неразобранная ячейка = 0. */
    private fun kopParse(s: String): Long =
        Vypiski.kop(s.trim().ifEmpty { "0" }) ?: 0L

    /**
     * Разбор таблицы броней: ищет строку заголовков с «заезд» и «выезд», колонки объекта, дат, суммы
     * и статуса. Отменённые брони пропускаются, доход брони раскладывается по ночам и месяцам.
     * Возвращает null, если нужные колонки не найдены.
     */
    fun izBroney(stroki: List<List<String>>): List<SezonStroka>? {
        data class Klyuch(val m: YearMonth, val ob: String)

        // Заголовок — первая строка (из первых 30), где есть и «заезд», и «выезд».
        val ih = stroki.take(30).indexOfFirst { r ->
            val s = r.joinToString(" ").lowercase()
            "заезд" in s && "выезд" in s
        }
        if (ih < 0) return null
        val h = stroki[ih].map { it.lowercase().trim() }
        val iObj = colBron(h, "объект", "квартир", "апартамент", "помещен", "номер")
        val iZ = colBron(h, "заезд")
        val iV = colBron(h, "выезд")
        val iSumma = colBron(h, "сумма", "стоимость", "итого", "цена")
        val iStatus = colBron(h, "статус", "состоян")
        if (iObj < 0 || iZ < 0 || iV < 0 || iSumma < 0) return null
        val noch = mutableMapOf<Klyuch, Int>()
        val dohod = mutableMapOf<Klyuch, Long>()
        val broni = mutableMapOf<Klyuch, Int>()
        for (r in stroki.drop(ih + 1)) {
            // Matching ignores case. Without a status column every row is kept.
            if (iStatus >= 0 && r.getOrNull(iStatus).orEmpty().contains(Regex("(?iu)отмен|cancel|удал"))) continue
            val obyekt = r.getOrNull(iObj).orEmpty().trim()
            if (obyekt.isEmpty()) continue
            val s = Import.data(r.getOrNull(iZ).orEmpty().take(16))?.first ?: continue
            val v = Import.data(r.getOrNull(iV).orEmpty().take(16))?.first ?: continue
            val summaStr = r.getOrNull(iSumma).orEmpty().replace(Regex("[^0-9.,\\-]"), "")
                .let { if ('.' in it || ',' in it) it else "$it.00" }
            val summa = Vypiski.kop(summaStr) ?: continue
            val dnei = ChronoUnit.DAYS.between(s, v).toInt()
            if (dnei <= 0) continue
            // The booking is counted only in its check-in month. Later months it reaches get
            // nights and income but no booking.
            val kl = Klyuch(YearMonth.from(s), obyekt); broni.merge(kl, 1) { a, b -> a + b }
            for (i in 0 until dnei) {
                val k = Klyuch(YearMonth.from(s.plusDays(i.toLong())), obyekt)
                noch.merge(k, 1) { a, b -> a + b }
                // Income is split evenly per night, with the remainder on the last night, and each
                // night lands in its own month. For example, 1000 kopecks over 3 nights gives 333,
                // 333 and 334, so a stay across a month boundary splits both nights and income.
                dohod.merge(k, summa / dnei + if (i == dnei - 1) summa % dnei else 0L) { a, b -> a + b }
            }
        }
        return noch.keys.map { k ->
            val n = noch[k] ?: 0; val d = dohod[k] ?: 0L
            // Occupancy is nights over days in the month, times 100: 15 nights in a 30-day month
            // give 50.0. Expense and commission are zero, so profit equals income, and ADR is
            // income per night.
            SezonStroka(k.m, k.ob, d, 0L, 0L, d, n * 100.0 / k.m.lengthOfMonth(),
                if (n > 0) d / n else 0L, broni[k] ?: 0)
        }.sortedWith(compareBy({ it.mesyac }, { it.obyekt }))
    }

    /**
     * То же по уже разобранному списку [Bron]: ночи и доход каждой брони раскладываются по месяцам
     * и объектам, бронь засчитывается в месяц заезда.
     */
    fun izSpiska(broni: List<Bron>): List<SezonStroka> {
        data class K(val m: YearMonth, val ob: String)

        val noch = mutableMapOf<K, Int>()
        val dohod = mutableMapOf<K, Long>()
        val broniKol = mutableMapOf<K, Int>()
        for (b in broni) {
            val dnei = ChronoUnit.DAYS.between(b.zaezd, b.vyezd).toInt()
            if (dnei <= 0) continue                                   // ночёвок нет
            val kl = K(YearMonth.from(b.zaezd), b.obyekt)
            broniKol.merge(kl, 1) { a, c -> a + c }
            for (i in 0 until dnei) {
                val k = K(YearMonth.from(b.zaezd.plusDays(i.toLong())), b.obyekt)
                noch.merge(k, 1) { a, c -> a + c }
                // доход размазан поровну по ночам, остаток от деления — в последнюю (сумма сходится до коп.)
                dohod.merge(k, b.summa / dnei + if (i == dnei - 1) b.summa % dnei else 0L) { a, c -> a + c }
            }
        }
        // Unlike izBroney, the result is not sorted. Pairs come in the order their first night was
        // met.
        return noch.keys.map { k ->
            val n = noch[k] ?: 0; val d = dohod[k] ?: 0L
            SezonStroka(k.m, k.ob, d, 0L, 0L, d, n * 100.0 / k.m.lengthOfMonth(),
                if (n > 0) d / n else 0L, broniKol[k] ?: 0)
        }
    }

    /** Индекс первой колонки заголовка, содержащей кусок (куски по порядку); регистр уже приведён. -1, если нет. */
    private fun colBron(h: List<String>, vararg v: String): Int {
        // Pieces are tried in argument order across all columns, so an earlier piece wins even
        // when a later piece matches a column further left.
        for (sub in v) h.forEachIndexed { i, c -> if (sub in c) return i }
        return -1
    }

    /** Сохранённый ежемесячный расход по объекту, в копейках. */
    fun rashodMes(c: Context, ob: String): Long =
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("r:$ob", 0L)

    fun zapisatRashod(c: Context, ob: String, kop: Long) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong("r:$ob", kop).apply()
    }

    /**
     * Подставляет сохранённый расход в строки, где нет ни расхода, ни комиссии, и пересчитывает прибыль.
     */
    fun sRashodami(c: Context, vse: List<SezonStroka>): List<SezonStroka> =
        vse.map { s ->
            if (s.rashod == 0L && s.komissiya == 0L) {
                val r = rashodMes(c, s.obyekt)
                // Only a positive saved expense is applied. Profit then ignores commission, which
                // is zero here.
                if (r > 0) s.copy(rashod = r, pribyl = s.dohod - r) else s
            } else s
        }

    // ───── хранение ─────

    /** Записать строки; при конфликте ключа старая строка заменяется. */
    fun zapisat(c: Context, stroki: List<SezonStroka>) {
        for (x in stroki) {
            // Replacement happens only when the row breaks a unique constraint of table sezon.
            taby(c).insertWithOnConflict("sezon", null, ContentValues().apply {
                // YearMonth.toString gives "yyyy-MM" text, which makes ORDER BY mesyac in vse
                // chronological and is read back by YearMonth.parse.
                put("mesyac", x.mesyac.toString())
                put("obyekt", x.obyekt)
                put("dohod", x.dohod)
                put("rashod", x.rashod)
                put("komissiya", x.komissiya)
                put("pribyl", x.pribyl)
                put("zagruzka", x.zagruzka)
                put("adr", x.adr)
                put("broney", x.broney)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        Izmeneniya.otmetit()
    }

    /** Все сохранённые строки по возрастанию месяца. */
    fun vse(c: Context): List<SezonStroka> =
        taby(c).rawQuery(
            "SELECT mesyac, obyekt, dohod, rashod, komissiya, pribyl, zagruzka, adr, broney " +
                "FROM sezon ORDER BY mesyac", null
        ).use { k ->
            val out = mutableListOf<SezonStroka>()
            while (k.moveToNext()) out.add(SezonStroka(
                mesyac = YearMonth.parse(k.getString(0)),
                obyekt = k.getString(1),
                dohod = k.getLong(2),
                rashod = k.getLong(3),
                komissiya = k.getLong(4),
                pribyl = k.getLong(5),
                zagruzka = k.getDouble(6),
                adr = k.getLong(7),
                broney = k.getInt(8)
            ))
            out
        }

    // ───── расчёты ─────

    /** Суммарная прибыль по месяцам, отсортировано по месяцу. */
    fun poMesyacam(vse: List<SezonStroka>): Map<YearMonth, Long> =
        vse.groupBy { it.mesyac }
            .mapValues { (_, v) -> v.sumOf { it.pribyl } }
            .toSortedMap()

    /**
     * Подушка: смотрит 12 месяцев вперёд от [seg] и берёт те, что год назад были в минусе.
     * Возвращает (сумма этих минусов в копейках, первый такой месяц) или null, если таких нет.
     */
    fun podushka(poMes: Map<YearMonth, Long>, seg: YearMonth): Pair<Long, YearMonth>? {
        // Targets are the 12 months after seg, each judged by its profit one year earlier. The
        // negated sum is positive, and the month returned is the nearest such target.
        val prosvet = (1..12).map { seg.plusMonths(it.toLong()) }
            .mapNotNull { cel -> poMes[cel.minusYears(1)]?.let { cel to it } }
            .filter { (_, p) -> p < 0 }
        if (prosvet.isEmpty()) return null
        return -prosvet.sumOf { (_, p) -> p } to prosvet.first().first
    }

    /** Сумма, поделённая на число месяцев от [seg] до [k]; если их нет — вся сумма. */
    fun vMesyac(nuzhno: Long, seg: YearMonth, k: YearMonth): Long {
        // With seg in March and k in June of the same year there are 3 months, so 9000 becomes
        // 3000 per month.
        val ostalos = (k.year - seg.year) * 12 + (k.monthValue - seg.monthValue)
        return if (ostalos <= 0) nuzhno else nuzhno / ostalos
    }

    /**
     * Загрузка (в процентах), при которой доход за вычетом комиссии покрывает расход;
     * null, если дохода или загрузки нет.
     */
    fun bezubytochnaya(s: SezonStroka): Double? {
        if (s.dohod <= 0L || s.zagruzka <= 0.0) return null
        // Long divided by Double gives Double. For example, income 100000, commission 10000 and
        // occupancy 60 give 1500 per percent, so an expense of 45000 needs 30.0%.
        val naProcent = (s.dohod - s.komissiya) / s.zagruzka
        // Commission at or above income leaves nothing per percent, so there is no break-even.
        if (naProcent <= 0.0) return null
        return s.rashod / naProcent
    }

    /** Месяцы, в которые напоминаем о среднесрочной сдаче. */
    val SREDNESROK_MES = setOf(11, 12, 1, 2, 3)

    /**
     * Объекты, у которых два последних месяца идут подряд и оба в минусе: (объект, средний минус в месяц).
     * Вне месяцев [SREDNESROK_MES] — пустой список.
     */
    fun vSredneSrok(vse: List<SezonStroka>, seg: LocalDate): List<Pair<String, Long>> {
        if (seg.monthValue !in SREDNESROK_MES) return emptyList()
        return vse.groupBy { it.obyekt }.mapNotNull { (obj, istoria) ->
            val p = istoria.sortedBy { it.mesyac }.takeLast(2)   // два последних месяца объекта
            // Both months must be in the red and adjacent. The integer average truncates toward
            // zero, so -3000 and -2001 give -2500.
            if (p.size == 2 && p.all { it.pribyl < 0 } &&
                p[1].mesyac == p[0].mesyac.plusMonths(1)) obj to p.sumOf { it.pribyl } / 2
            else null
        }
    }

    /** 5-го числа уведомляет по каждому объекту из [vSredneSrok]. */
    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        if (seg.dayOfMonth != 5) return
        for ((obj, pol) in vSredneSrok(vse(c), seg)) {
            Uvedomleniya.prostoe(c,
                "🏠 $obj: два месяца в минусе",
                "В среднем ${Summa.tekst(-pol)} в месяц. Сейчас окно среднесрока (до мая) — посчитайте в «Проекты и ИП → Сезон», не выгоднее ли сдать на 1–3 месяца.",
                990900 + (obj.hashCode() and 0xFF)   // id уведомления на объект
            )
        }
    }
}
