/*
 * Keeps short-term rental bookings (Bron) in the "broni" table and links them to apartment
 * projects, to income operations and to documents. Bookings come in through razobrat, which parses
 * table rows, and are saved by zapisat. They are read back by vse, then assigned to apartments by
 * broniTochki, which matches on rc_id or on normalized names (norm, imenaTochki). primenit runs
 * sverit to pair unpaid bookings with income, writes oplata_uid and moves unassigned income into
 * the matching apartment's project. Revenue and commission are split across periods and months in
 * proportion to nights. Separate helpers cover long-term rent reminders, stored document files,
 * merging duplicate apartments and removing duplicate or cancelled bookings.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.core.content.FileProvider
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

// Аренда квартир: брони, сверка с выписками, долгосрочные оплаты, документы.
object Arenda {

    // Площадки бронирования и слова, по которым их узнаём в тексте брони и операции.
    val PLOSHCHADKI = listOf(
        "авито" to listOf("авито", "avito"),
        "суточно" to listOf("суточно", "sutochno"),
        "островок" to listOf("островок", "ostrovok"),
        "яндекс" to listOf("яндекс", "yandex"),
        "booking" to listOf("booking"),
        "твил" to listOf("tvil", "твил"),
        "циан" to listOf("циан", "cian"),
        "домклик" to listOf("домклик", "domclick"),
        "101" to listOf("101hotels", "101 hotels"),
        "бронирую" to listOf("bronevik", "броневик", "бронирую"),
    )

    // кеш нормализованных имён
    private val normKesh = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Returns the key of the first PLOSHCHADKI entry that has any word as a substring of the
     * lowercased text, or null. List order settles ties: "выплата avito" gives "авито".
     */
    fun ploshchadka(s: String): String? {
        val l = s.lowercase()
        return PLOSHCHADKI.firstOrNull { (_, slova) -> slova.any { l.contains(it) } }?.first
    }

    /** Брони из таблицы: строка заголовка ищется среди первых 30 по словам «заезд» и «выезд».
     *  Отменённые, без объекта, без дат или без суммы пропускаются. */
    fun razobrat(stroki: List<List<String>>): List<Bron> {
        // Only the first 30 rows are searched. A row counts as the header when its cells, joined
        // with spaces and lowercased, contain both words. i is the header index, and data rows
        // start right after it.
        val i = stroki.take(30).indexOfFirst { row ->
            val t = row.joinToString(" ").lowercase()
            "заезд" in t && "выезд" in t
        }
        if (i < 0) return emptyList()
        val head = stroki[i].map { it.lowercase().trim() }
        // слова проверяются по очереди: первое найденное решает
        fun k(vararg slova: String): Int {
            for (s in slova) {
                val j = head.indexOfFirst { s in it }
                if (j >= 0) return j
            }
            return -1
        }
        val cObj = k("объект", "квартир", "апартамент", "помещен", "номер")
        val cZa = k("заезд")
        val cVy = k("выезд")
        val cSu = k("сумма", "стоимость", "итого", "цена")
        val cSt = k("статус", "состоян")
        val cIs = k("источник", "площадк", "канал", "откуда")
        // Status and source columns are optional and are ignored when absent. The four columns
        // checked here are required, so the whole table yields nothing if any of them is missing.
        if (cObj < 0 || cZa < 0 || cVy < 0 || cSu < 0) return emptyList()
        val out = mutableListOf<Bron>()
        for (row in stroki.drop(i + 1)) {
            // A row is skipped when its status cell contains a cancel or delete word, matched
            // case-insensitively with Unicode rules.
            if (cSt >= 0 && row.getOrElse(cSt) { "" }.contains(Regex("(?iu)отмен|cancel|удал|не заед"))) continue
            val obj = row.getOrElse(cObj) { "" }.trim()
            if (obj.isEmpty()) continue
            // At most 16 characters of the date cell go to Import.data, and only the first element
            // of its result is used. A null result drops the row.
            val za = Import.data(row.getOrElse(cZa) { "" }.take(16))?.first ?: continue
            val vy = Import.data(row.getOrElse(cVy) { "" }.take(16))?.first ?: continue
            // Everything except digits, dot, comma and minus is stripped, so "5 000 ₽" becomes
            // "5000". A value with no separator then gets ".00" appended before Vypiski.kop parses
            // it.
            var sum = row.getOrElse(cSu) { "" }.replace(Regex("[^0-9.,\\-]"), "")
            if ('.' !in sum && ',' !in sum) sum += ".00"
            val kop = Math.abs(Vypiski.kop(sum) ?: continue)
            // The amount is taken as an absolute value, so a negative cell still counts. Rows with
            // zero nights, reversed dates or a zero amount are dropped.
            if (!vy.isAfter(za) || kop == 0L) continue
            val ploshchadka = row.getOrElse(cIs) { "" }.trim()
            // id is 0 until the row is stored. The source text is cut to 40 characters.
            out.add(Bron(0, obj, za, vy, kop, ploshchadka.take(40)))
        }
        return out
    }

    /** Записывает брони: с ключом — обновляет существующую строку, иначе вставляет
     *  (совпадение по ключу пропускается). Без ключа он собирается из объекта, дат и суммы.
     *  Возвращает число вставленных. */
    fun zapisat(c: Context, broni: List<Bron>): Int {
        var novye = 0
        // строки с пустым rc:-ключом убираем
        db(c).delete("broni", "klyuch = 'rc:'", null)
        for (b in broni) {
            val cv = ContentValues().apply {
                put("obyekt", b.obyekt); put("zaezd", b.zaezd.toString())
                put("vyezd", b.vyezd.toString()); put("summa", b.summa)
                put("ploshchadka", b.ploshchadka); put("komissiya", b.komissiya)
                put("rc_kv", b.rcKv)
            }
            // Without an explicit key, the key is "obyekt|zaezd|vyezd|summa". The same booking
            // loaded twice therefore gets the same key.
            val key = b.klyuch.ifEmpty { "${b.obyekt}|${b.zaezd}|${b.vyezd}|${b.summa}" }
            // Only bookings with an explicit key try an update first. If the update changes no
            // row, the code falls through to an insert.
            if (b.klyuch.isNotEmpty() && db(c).update("broni", cv, "klyuch = ?", arrayOf(key)) > 0) continue
            // insertWithOnConflict returns -1 when the insert is ignored, so novye counts only
            // rows that were really added.
            db(c).insertWithOnConflict("broni", null, cv.apply { put("klyuch", key) }, SQLiteDatabase.CONFLICT_IGNORE)
                .let { if (it > 0) novye++ }
        }
        Izmeneniya.otmetit()
        return novye
    }

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    /**
     * Filters select overlapping bookings: ot keeps those with checkout on or after ot, and doVkl
     * keeps those with check-in on or before doVkl. Dates are compared as ISO strings, the form
     * LocalDate.toString writes. Bind arguments are added in the same order as the appended
     * clauses. Null oplata_uid, klyuch and rc_kv come back as "".
     */
    fun vse(c: Context, obyekt: String? = null, ot: LocalDate? = null, doVkl: LocalDate? = null): List<Bron> {
        val gde = buildString {
            append("SELECT id, obyekt, zaezd, vyezd, summa, ploshchadka, oplata_uid, klyuch, komissiya, rc_kv FROM broni WHERE 1=1")
            if (obyekt != null) append(" AND obyekt = ?")
            if (ot != null) append(" AND vyezd >= ?")
            if (doVkl != null) append(" AND zaezd <= ?")
            append(" ORDER BY zaezd DESC")
        }
        val arg = listOfNotNull(obyekt, ot?.toString(), doVkl?.toString()).toTypedArray()
        return db(c).rawQuery(gde, arg).use { q ->
            buildList { while (q.moveToNext()) add(
                Bron(q.getLong(0), q.getString(1), LocalDate.parse(q.getString(2)),
                    LocalDate.parse(q.getString(3)), q.getLong(4), q.getString(5),
                    q.getString(6) ?: "", q.getString(7) ?: "", q.getLong(8),
                    q.getString(9) ?: "")
            ) }
        }
    }

    private val NE_BUKVA = Regex("[^\\p{L}\\p{N}]")

    /**
     * Lowercases, turns ё into е and removes everything but letters and digits: "Кв. Ленина-5"
     * becomes "квленина5". Results are cached by raw input in normKesh, which grows with each
     * distinct string.
     */
    fun norm(s: String): String =
        normKesh.getOrPut(s) { s.lowercase().replace('ё', 'е').replace(NE_BUKVA, "") }

    /**
     * The set holds the project name plus every extra name from the "imena" setting (slit adds
     * names there), all normalized.
     */
    fun imenaTochki(t: Proekt): Set<String> {
        val a = t.nastroyki.optJSONArray("imena")
        val drugie = a?.let { (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()
        return (listOf(t.imya) + drugie).map { norm(it) }.toSet()
    }

    /** Брони квартиры: по rc_id, а где rc_id нет у брони или у квартиры — по именам. */
    fun broniTochki(broni: List<Bron>, t: Proekt): List<Bron> {
        // When both sides have an rc_id, only equality counts, and different ids exclude the
        // booking even if the names match. When either side lacks one, the normalized booking
        // object must be among the apartment's names.
        val rcId = t.nastroyki.optString("rc_id")
        val imena = imenaTochki(t)
        return broni.filter { b ->
            when {
                rcId.isNotEmpty() && b.rcKv == rcId -> true
                b.rcKv.isNotEmpty() && rcId.isNotEmpty() -> false
                else -> norm(b.obyekt) in imena
            }
        }
    }

    /** Суммы и комиссии броней, разложенные по месяцам пропорционально ночам внутри периода.
     *  Возврат: месяц → (сумма, комиссия). */
    fun poMesyacam(broni: List<Bron>, ot: LocalDate, doVkl: LocalDate): Map<YearMonth, Pair<Long, Long>> {
        // Each booking is clipped to [ot, doVkl+1) and walked one month at a time. Each piece gets
        // summa·nights/total, rounded down. Example: 5 nights with summa 10000, 3 of them in one
        // month and 2 in the next, give 6000 and 4000.
        val itogo = HashMap<YearMonth, LongArray>()
        for (b in broni) {
            val vsego = java.time.temporal.ChronoUnit.DAYS.between(b.zaezd, b.vyezd)
            if (vsego <= 0) continue
            var d = if (b.zaezd >= ot) b.zaezd else ot
            val konec = if (b.vyezd <= doVkl.plusDays(1)) b.vyezd else doVkl.plusDays(1)
            while (d.isBefore(konec)) {
                val m = YearMonth.from(d)
                // The piece ends on the first day of the next month or at the clipped checkout,
                // whichever comes first.
                val stranitsa = m.atEndOfMonth().plusDays(1).let { if (it <= konec) it else konec }
                val dney = java.time.temporal.ChronoUnit.DAYS.between(d, stranitsa)
                val arr = itogo.getOrPut(m) { LongArray(2) }
                arr[0] += b.summa * dney / vsego
                arr[1] += b.komissiya * dney / vsego
                d = stranitsa
            }
        }
        return itogo.mapValues { it.value[0] to it.value[1] }
    }

    /** Выручка и комиссии площадок по квартирам за период, пропорционально ночам
     *  внутри периода; каждая бронь считается один раз. */
    fun vyruchkaTochek(broni: List<Bron>, tochki: List<Proekt>, ot: LocalDate, doVkl: LocalDate): Long =
        tochki.flatMap { broniTochki(broni, it) }.distinctBy { it.id }
            .sumOf { doliNochey(it, ot, doVkl) { b -> b.summa } }

    /**
     * Works like vyruchkaTochek but on commissions. distinctBy id keeps a booking that matches two
     * apartments from being counted twice.
     */
    fun komissiiTochek(broni: List<Bron>, tochki: List<Proekt>, ot: LocalDate, doVkl: LocalDate): Long =
        tochki.flatMap { broniTochki(broni, it) }.distinctBy { it.id }
            .sumOf { doliNochey(it, ot, doVkl) { b -> b.komissiya } }

    /**
     * Gives the share of the value for nights inside [ot, doVkl]. Example: 4 nights at 8000 with 1
     * night inside the period give 2000. The share is 0 when the booking lies outside the period.
     */
    private fun doliNochey(b: Bron, ot: LocalDate, doVkl: LocalDate, chto: (Bron) -> Long): Long {
        val nochey = java.time.temporal.ChronoUnit.DAYS.between(b.zaezd, b.vyezd)
        if (nochey <= 0) return 0L
        val s = if (b.zaezd >= ot) b.zaezd else ot
        val po = if (b.vyezd <= doVkl.plusDays(1)) b.vyezd else doVkl.plusDays(1)
        val doli = java.time.temporal.ChronoUnit.DAYS.between(s, po).coerceAtLeast(0)
        return chto(b) * doli / nochey
    }

    /** Сколько броней за последние два месяца не относится ни к одной квартире. */
    fun bezTochki(c: Context): Int {
        // Only child apartment projects, those with a non-empty roditel, are candidates. Bookings
        // are those with checkout within the last two months, and the result counts those no
        // apartment claims.
        val tochki = Proekty.vse(c, true).filter { it.tip == "kvartira" && it.roditel.isNotEmpty() }
        val broni = vse(c, ot = LocalDate.now().minusMonths(2))
        val svyaz = mutableSetOf<Long>()
        for (t in tochki) for (b in broniTochki(broni, t)) svyaz.add(b.id)
        return broni.count { it.id !in svyaz }
    }

    /** Пары (главная, дубль) квартир, заведённых несколько раз. */
    fun dubliTochek(tochki: List<Proekt>): List<Pair<Proekt, Proekt>> {
        // Every pair is compared once. ot collects the uids already marked as duplicates, so those
        // are skipped in later pairs and never reported twice.
        val dubli = mutableListOf<Pair<Proekt, Proekt>>()
        val ot = mutableSetOf<String>()
        for (i in tochki.indices) for (k in i + 1 until tochki.size) {
            val a = tochki[i]; val b = tochki[k]
            if (a.uid in ot || b.uid in ot) continue
            val ra = a.nastroyki.optString("rc_id"); val rb = b.nastroyki.optString("rc_id")
            // общий rc_id — одна квартира; иначе решают имена, если rc_id не разные
            val ta = ra.takeIf { it.isNotEmpty() && it == rb }
            // A shared non-empty rc_id means the same apartment. Otherwise the normalized names
            // must match and at least one rc_id must be empty; two different rc_ids are never
            // merged.
            val pohozhe = when {
                ta != null -> true
                norm(a.imya) != norm(b.imya) -> false
                else -> ra.isEmpty() || rb.isEmpty()
            }
            if (!pohozhe) continue
            // The project that has an rc_id becomes the main one; if neither has one, the earlier
            // in the list does.
            val glav = if (ra.isNotEmpty()) a else if (rb.isNotEmpty()) b else a
            dubli.add(glav to if (glav === a) b else a)
            ot.add((if (glav === a) b else a).uid)
        }
        return dubli
    }

    /** Переносит операции и записи дубля на главную, добавляет ей имя дубля
     *  и недостающие настройки, удаляет дубль. */
    fun slit(c: Context, glav: Proekt, dubl: Proekt) {
        // All updates run in one transaction, committed only if every step before
        // setTransactionSuccessful returns. Moved operations get a new izmeneno timestamp and
        // otpravleno reset to 0.
        val b = db(c)
        b.beginTransaction()
        try {
            b.execSQL("UPDATE operacii SET proekt = ?, izmeneno = ?, otpravleno = 0 WHERE proekt = ?",
                arrayOf(glav.uid, System.currentTimeMillis(), dubl.uid))
            // Errors on these tables are caught one at a time, so a failing statement does not
            // stop the merge.
            for (tab in listOf("dokumenty", "napominaniya", "zapravki", "smeny")) {
                runCatching { b.execSQL("UPDATE $tab SET proekt = ? WHERE proekt = ?", arrayOf(glav.uid, dubl.uid)) }
            }
            // Settings are copied through a JSON string round-trip, so glav.nastroyki is not
            // changed in place. The duplicate's name is added to "imena", so broniTochki still
            // finds bookings under the old name.
            val n = JSONObject(glav.nastroyki.toString())
            n.put("imena", (n.optJSONArray("imena") ?: JSONArray()).put(dubl.imya))
            // настройки дубля, которых нет у главной
            for (k in dubl.nastroyki.keys()) if (!n.has(k)) n.put(k, dubl.nastroyki.get(k))
            b.execSQL("UPDATE proekty SET nastroyki = ? WHERE uid = ?", arrayOf(n.toString(), glav.uid))
            b.delete("proekty", "uid = ?", arrayOf(dubl.uid))
            b.setTransactionSuccessful()
        } finally { b.endTransaction() }
        Izmeneniya.otmetit()
    }

    /** Похоже ли, что операция — перевод от человека. */
    fun otCheloveka(o: Operaciya): Boolean =
        Vypiski.imya(o.opisanie) != o.opisanie || Banki.pohozheNaCheloveka(o.opisanie)

    /** Сопоставляет брони без оплаты с доходами: id брони → uid операции
     *  (или двух через запятую). */
    fun sverit(broni: List<Bron>, dohody: List<Operaciya>): Map<Long, String> {
        // Each matched operation is removed from pul, so no income is given to two bookings.
        val pul = dohody.filter { it.dohod }.toMutableList()
        val out = mutableMapOf<Long, String>()
        // Unpaid bookings are handled in order of earliest checkout, so earlier stays get the
        // first pick of the pool.
        for (b in broni.filter { it.oplataUid.isEmpty() }.sortedBy { it.vyezd }) {
            val k = ploshchadka(b.ploshchadka)
            if (k == null) {
                // без площадки: от 30 дней до заезда до 3 дней после выезда,
                // только операции без признаков площадки
                val s = pul.filter { o -> !o.den.isBefore(b.zaezd.minusDays(30)) && !o.den.isAfter(b.vyezd.plusDays(3))
                    && ploshchadka("${o.opisanie} ${o.syroe}") == null }
                // Accepted targets are the full sum and, when there is a commission, the sum less
                // the commission. Each is matched within 100.
                val shlyusy = if (b.komissiya > 0) listOf(b.summa - b.komissiya, b.summa) else listOf(b.summa)
                val t = s.filter { o -> shlyusy.any { Math.abs(o.summa - it) <= 100 } }
                // Transfers that look like they come from a person are preferred. Among those, or
                // among all candidates if there are none, the one closest in date to check-in
                // wins.
                val celye = t.filter { otCheloveka(it) }.ifEmpty { t }
                val vy = celye.minByOrNull { Math.abs(it.den.toEpochDay() - b.zaezd.toEpochDay()) }
                if (vy != null) { out[b.id] = vy.uid; pul.remove(vy); continue }
                // оплата могла прийти двумя переводами — ищем пару с подходящей суммой
                val komanda = s.filter { otCheloveka(it) }.let { l ->
                    l.indices.firstNotNullOfOrNull { i ->
                        ((i + 1) until l.size).firstNotNullOfOrNull { j ->
                            if (shlyusy.any { Math.abs(l[i].summa + l[j].summa - it) <= 100 }) l[i] to l[j] else null }
                    }
                }
                if (komanda != null) {
                    out[b.id] = "${komanda.first.uid},${komanda.second.uid}"
                    pul.remove(komanda.first); pul.remove(komanda.second)
                }
                continue
            }
            // For a known platform, a payout must mention one of its words and fall between 78%
            // and 100% of the booking. Of those, the one closest to 87% wins: summa 10000 accepts
            // 7800–10000 and prefers 8700. Multiplying by 100 keeps the arithmetic in whole
            // numbers.
            val (_, slova) = PLOSHCHADKI.first { it.first == k }
            val vy = pul.filter { o ->
                val l = "${o.opisanie} ${o.syroe}".lowercase()
                // выплата площадки: от 3 дней до заезда до 10 дней после выезда, 78–100% суммы брони
                o.den >= b.zaezd.minusDays(3) && o.den <= b.vyezd.plusDays(10)
                    && slova.any { it in l }
                    && b.summa * 78 <= o.summa * 100 && o.summa * 100 <= b.summa * 100
            }.minByOrNull { Math.abs(it.summa * 100 - b.summa * 87) }
            if (vy != null) { out[b.id] = vy.uid; pul.remove(vy) }
        }
        return out
    }

    /** Сумма броней и выплат площадки за месяц. */
    data class Ploshchadka(val imya: String, val mesyac: YearMonth,
                           val broni: Long, val vyplaty: Long)

    /**
     * Bookings with a recognized platform are grouped by platform and checkout month. Payouts are
     * incomes mentioning the platform in that month or the next, so an income in month M+1 counts
     * for both the M and M+1 groups.
     */
    fun ploshchadkiPoMesyacam(broni: List<Bron>, dohody: List<Operaciya>): List<Ploshchadka> =
        broni.mapNotNull { b -> ploshchadka(b.ploshchadka)?.let { it to b } }
            .groupBy { (imya, b) -> imya to YearMonth.from(b.vyezd) }
            .map { (kluch, para) ->
                val (imya, mes) = kluch
                val slova = PLOSHCHADKI.first { it.first == imya }.second
                val vplaty = dohody.filter { o ->
                        o.dohod && (YearMonth.from(o.den) == mes || YearMonth.from(o.den) == mes.plusMonths(1))
                            && slova.any { it in "${o.opisanie} ${o.syroe}".lowercase() } }
                    .sumOf { it.summa }
                Ploshchadka(imya, mes, para.sumOf { it.second.summa }, vplaty)
            }
            .sortedWith(compareByDescending<Ploshchadka> { it.mesyac }.thenBy { it.imya })

    /** Привязывает оплаты к броням за последний год; возвращает число привязанных броней. */
    fun primenit(c: Context): Int {
        // The period covers bookings with checkout in the last year. Income is searched from 31
        // days before that.
        val s = LocalDate.now().minusYears(1)
        val broni = vse(c, ot = s)
        if (broni.isEmpty()) return 0
        val t = Baza.poluchit(c)
        // операции, уже привязанные к броням, в кандидаты не берём
        val zanyato = broni.flatMap { it.oplataUid.split(',') }.filter { it.isNotEmpty() }.toSet()
        // Only operations in state "ok" are kept. The listed owner and IP categories are dropped,
        // as are descriptions matching the internal-transfer regex.
        val dohody = t.zaDniKromeSkrytyh(s.minusDays(31), LocalDate.now()).filter {
            it.sostoyanie == "ok"
                && it.kategoriya !in setOf("Доход от ИП", "Взял себе из ИП", "Вложение собственника")
                && !Regex("(?iu)перевод с договора|из ип себе|между своими").containsMatchIn(it.opisanie)
        }.let { l -> l.filter { it.uid !in zanyato } }
        val otkuda = sverit(broni, dohody)
        val tochki = Proekty.vse(c).filter { it.tip == "kvartira" && it.roditel.isNotEmpty() }
        val baza = Baza.poluchit(c)
        for ((bid, ouidy) in otkuda) {
            db(c).execSQL("UPDATE broni SET oplata_uid = ? WHERE id = ?", arrayOf(ouidy, bid))
            // операции без проекта относим к квартире брони
            val b = broni.first { it.id == bid }
            // The booking goes to the first apartment that claims it. Only matched income that has
            // no project yet gets that apartment's wallet and project.
            val mine = tochki.firstOrNull { broniTochki(listOf(b), it).isNotEmpty() }
            if (mine != null) ouidy.split(',').forEach { u ->
                dohody.firstOrNull { it.uid == u && it.proekt.isEmpty() }?.let {
                    baza.izmenit(it.copy(koshelek = mine.koshelek, proekt = mine.uid))
                }
            }
        }
        Izmeneniya.otmetit()
        // The result is the number of bookings given a payment; each comma pair counts as one.
        return otkuda.size
    }

    /** Удаляет брони из кабинета (rc:) внутри периода, которых нет в новой выгрузке
     *  и по которым нет оплаты. */
    fun ubratOtmenennye(c: Context, ot: LocalDate, doVkl: LocalDate, prishli: Set<String>): Int {
        // vse returns overlapping bookings, so the extra date check narrows them to those lying
        // fully inside [ot, doVkl]. No change mark is set here.
        val viselo = vse(c, ot = ot, doVkl = doVkl).filter {
            it.klyuch.startsWith("rc:")    // только брони из кабинета
            && it.klyuch !in prishli
            && it.oplataUid.isEmpty()      // с привязанной оплатой не трогаем
            && !it.zaezd.isBefore(ot) && !it.vyezd.isAfter(doVkl)
        }
        viselo.forEach { db(c).delete("broni", "id = ?", arrayOf(it.id.toString())) }
        return viselo.size
    }

    /** Доход за период по броням квартир с данными именами,
     *  пропорционально ночам внутри периода. */
    fun vyruchkaPoBronyam(broni: List<Bron>, imena: Collection<String>, ot: LocalDate, doVkl: LocalDate): Long {
        // Names are matched by exact lowercase object text, not by norm, so "Кв. 5" and "кв 5"
        // differ. The split by nights is the same as in doliNochey.
        val nuzhnye = imena.map { it.lowercase() }.toSet()
        return broni.filter { it.obyekt.lowercase() in nuzhnye }.sumOf { b ->
            val vsego = java.time.temporal.ChronoUnit.DAYS.between(b.zaezd, b.vyezd)
            if (vsego <= 0) return@sumOf 0L
            val s = if (b.zaezd >= ot) b.zaezd else ot
            val po = if (b.vyezd <= doVkl.plusDays(1)) b.vyezd else doVkl.plusDays(1)
            val doli = java.time.temporal.ChronoUnit.DAYS.between(s, po).coerceAtLeast(0)
            b.summa * doli / vsego
        }
    }

    // ---- долгосрок ------------------------------------------------------------

    fun oplataMesyaca(dohody: List<Operaciya>, stavka: Long, den: Int, m: YearMonth): Operaciya? {
        // The due day is clamped to the month length, so day 31 in a 30-day month becomes the
        // 30th. The 1% test keeps amounts within stavka/100: 30000 allows a difference of up to
        // 300.
        val dolzhnaBytVse = m.atDay(minOf(den, m.lengthOfMonth()))
        // доход в пределах 1% от ставки, от 7 дней до дня оплаты до 10 дней после;
        // из подходящих — ближайший по дате
        return dohody.filter {
            it.dohod && Math.abs(it.summa - stavka) * 100 <= stavka
                && it.den >= dolzhnaBytVse.minusDays(7) && it.den <= dolzhnaBytVse.plusDays(10)
        }.minByOrNull {
            Math.abs(it.den.toEpochDay() - dolzhnaBytVse.toEpochDay())
        }
    }

    /**
     * Checks long-term apartments against income from the last 45 days and sends contract expiry
     * reminders.
     */
    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        // доходы за последние 45 дней
        val dohody = Baza.poluchit(c).zaDniKromeSkrytyh(seg.minusDays(45), seg)
        for (t in Proekty.vse(c).filter { it.tip == "kvartira" && it.nastroyki.optString("rezhim") == "dolgosrok" }) {
            val stavka = t.chislo("arenda_mes", 0)
            if (stavka <= 0) continue
            val den = t.chislo("den_oplaty", 1).toInt()
            // The checked month is that of seg minus 3 days, so on the 1st–3rd of a month the
            // previous month is checked.
            val m = YearMonth.from(seg.minusDays(3))
            val op = oplataMesyaca(dohody, stavka, den, m)
            // найденную оплату без проекта относим к квартире
            if (op != null && op.proekt.isEmpty())
                Baza.poluchit(c).izmenit(op.copy(koshelek = t.koshelek, proekt = t.uid))
            val dolzhnaBytVse = m.atDay(minOf(den, m.lengthOfMonth()))
            // The alert fires only on exactly the third day after the due date. Its id adds the
            // low 12 bits of the apartment uid hash to 991000, so repeat alerts for the same
            // apartment replace each other.
            if (op == null && seg == dolzhnaBytVse.plusDays(3))
                Uvedomleniya.prostoe(c, "🏠 ${t.imya}: аренда не пришла",
                    "Ждал ${Summa.tekst(stavka)} к $den-му — поступления не вижу.",
                    991000 + (t.uid.hashCode() and 0xfff))
        }
        for (d in dokumenty(c)) {
            val do_ = d.srokDo ?: continue
            val eshe = java.time.temporal.ChronoUnit.DAYS.between(seg, do_)
            // Contract reminders fire only when exactly 30 or 7 days remain. The id is 991100 plus
            // the document id.
            if (eshe != 30L && eshe != 7L) continue
            Uvedomleniya.prostoe(c, "📄 Договор заканчивается через $eshe дн.",
                "${d.imya} (${Proekty.odin(c, d.proekt)?.imya ?: ""}) — до ${do_.dayOfMonth}.${"%02d".format(do_.monthValue)}.",
                991100 + d.id.toInt())
        }
    }

    // ---- документы ------------------------------------------------------------

    data class Dokument(val id: Long, val proekt: String, val imya: String,
                        val fayl: String, val srokDo: LocalDate?)

    /**
     * The folder is created on every call if it is missing; the result of mkdirs is not checked.
     */
    fun papka(c: Context) = java.io.File(c.filesDir, "dokumenty").also { it.mkdirs() }

    /**
     * srok_do may be null, and then the document has no end date.
     */
    fun dokumenty(c: Context, proekt: String? = null): List<Dokument> =
        db(c).rawQuery("SELECT id, proekt, imya, fayl, srok_do FROM dokumenty"
            + (if (proekt != null) " WHERE proekt = ?" else "") + " ORDER BY id DESC",
            if (proekt != null) arrayOf(proekt) else null).use { q ->
            buildList { while (q.moveToNext()) add(
                Dokument(q.getLong(0), q.getString(1), q.getString(2), q.getString(3),
                    q.getString(4)?.let(LocalDate::parse))) }
        }

    /** Копирует готовый файл в папку документов и записывает его. */
    fun dobavitDokumentFayl(c: Context, proekt: String, iz: java.io.File, imya: String): Long {
        // The name joins a millisecond timestamp with the last 40 characters of the source name.
        // overwrite allows reuse of a name. No end date is stored.
        val fajl = java.io.File(papka(c), "dok-${System.currentTimeMillis()}-${iz.name.takeLast(40)}")
        iz.copyTo(fajl, overwrite = true)
        return db(c).insert("dokumenty", null, ContentValues().apply {
            put("proekt", proekt); put("imya", imya); put("fayl", fajl.path)
            put("sozdano", System.currentTimeMillis())
        }).also { Izmeneniya.otmetit() }
    }

    fun dobavitDokument(c: Context, proekt: String, uri: Uri, imya: String, srokDo: LocalDate?): Long {
        // The extension is the MIME subtype, with jpeg shortened to jpg, cut to 5 characters, or
        // "bin" when the type is unknown.
        val tip = c.contentResolver.getType(uri)?.substringAfter('/')?.let { if (it == "jpeg") "jpg" else it }?.take(5) ?: "bin"
        val fajl = java.io.File(papka(c), "dok-${System.currentTimeMillis()}.$tip")
        c.contentResolver.openInputStream(uri)?.use { ins -> fajl.outputStream().use { ins.copyTo(it) } }
        return db(c).insert("dokumenty", null, ContentValues().apply {
            put("proekt", proekt); put("imya", imya); put("fayl", fajl.path)
            put("srok_do", srokDo?.toString()); put("sozdano", System.currentTimeMillis())
        }).also { Izmeneniya.otmetit() }
    }

    /**
     * The row is deleted first, then the file; the result of File.delete is not checked.
     */
    fun udalitDokument(c: Context, d: Dokument) {
        db(c).delete("dokumenty", "id = ?", arrayOf(d.id.toString()))
        java.io.File(d.fayl).delete()
        Izmeneniya.otmetit()
    }

    /**
     * The file is shared through a FileProvider with read permission. NEW_TASK is added because c
     * need not be an Activity.
     */
    fun otkryt(c: Context, d: Dokument) {
        val u = FileProvider.getUriForFile(c, Prilozhenie.fayly(c), java.io.File(d.fayl))
        c.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, c.contentResolver.getType(u))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Находит или создаёт общий проект аренды и квартиры в нём: по кабинету (rc_id → имя)
     *  и по именам из броней без rc_id. Возвращает uid общего проекта. */
    fun sozdatProekt(c: Context, vProekt: String? = null,
                     kvartiry: Map<String, String> = emptyMap()): String {
        // The parent is the given project, or else the first top-level apartment project. If
        // neither exists, "Посуточная аренда" is created under the ip wallet when business mode is
        // on, otherwise under lichnoe.
        val rod = vProekt?.let { Proekty.odin(c, it) }
            ?: Proekty.vse(c).firstOrNull { it.tip == "kvartira" && it.roditel.isEmpty() }
        val dlya = rod?.uid ?: Proekty.sozdat(c, "Посуточная аренда", "kvartira",
            if (Biznes.vkl(c)) "ip" else "lichnoe")
        val koshelek = rod?.koshelek ?: if (Biznes.vkl(c)) "ip" else "lichnoe"
        val broni = vse(c, ot = LocalDate.now().minusYears(1))
        // kvartiry maps an rc code to an apartment name. Blank names are skipped.
        for ((kod, name) in kvartiry) {
            if (name.isBlank()) continue
            // сначала по rc_id, потом по имени среди квартир без rc_id
            val der = kvartirnyeTochki(c).firstOrNull { it.nastroyki.optString("rc_id") == kod }
                ?: kvartirnyeTochki(c).firstOrNull {
                    it.nastroyki.optString("rc_id").isEmpty() && norm(name) in imenaTochki(it) }
            if (der != null) {
                // An apartment matched by name gets the code written into its settings. The put
                // also changes der.nastroyki in memory.
                if (der.nastroyki.optString("rc_id") != kod)
                    Proekty.zapisatNastroyki(c, der.uid, der.nastroyki.put("rc_id", kod))
                continue
            }
            // новую квартиру заводим, только если по ней есть брони
            if (broni.any { it.rcKv == kod })
                Proekty.sozdat(c, name.trim(), "kvartira", koshelek, dlya,
                    Proekty.umolchaniya("kvartira").put("rc_id", kod))
        }
        // квартиры для броней без rc_id, имён которых ещё нет ни у одной квартиры
        val dopolnit = broni.filter { it.rcKv.isEmpty() }
            .map { it.obyekt.trim() }.filter { it.isNotEmpty() }.distinctBy { norm(it) }
            .filter { name -> kvartirnyeTochki(c).none {
                imenaTochki(it).contains(norm(name)) } }
        for (name in dopolnit) Proekty.sozdat(c, name, "kvartira", koshelek, dlya)
        // Payments are matched at the end, so the new apartments already receive income.
        primenit(c)
        return dlya
    }

    private fun kvartirnyeTochki(c: Context) =
        Proekty.vse(c, true).filter { it.tip == "kvartira" && it.roditel.isNotEmpty() }

    /** Удаляет внесённые не из кабинета брони, у которых есть пара из кабинета (rc:)
     *  с теми же датами, суммой в пределах 100 и той же квартирой. */
    fun ubratDvoyniki(c: Context): Int {
        val broni = vse(c)
        val kvartiry = kvartirnyeTochki(c)
        // квартира каждой брони по привязке к точкам
        val priv = java.util.HashMap<Long, String>()
        // putIfAbsent keeps the first apartment in list order when several claim the same booking.
        for (t in kvartiry) for (b in broniTochki(broni, t)) priv.putIfAbsent(b.id, t.uid)
        fun odnaKvartira(a: Bron, b: Bron): Boolean =
            norm(a.obyekt) == norm(b.obyekt) || (priv[a.id] != null && priv[a.id] == priv[b.id])

        // Cabinet bookings are grouped by exact check-in and checkout. Only a manual booking with
        // the same dates can pair with them.
        val kabinetnyePoDatam = broni.filter { it.klyuch.startsWith("rc:") }.groupBy { "${it.zaezd}|${it.vyezd}" }
        var udaleno = 0
        for (chelovecheskaya in broni.filter { !it.klyuch.startsWith("rc:") }) {
            val parnye = kabinetnyePoDatam["${chelovecheskaya.zaezd}|${chelovecheskaya.vyezd}"] ?: continue
            // The pair must differ in amount by at most 100 and share a normalized object name or
            // an assigned apartment.
            val izKabineta = parnye.firstOrNull { Math.abs(it.summa - chelovecheskaya.summa) <= 100 && odnaKvartira(it, chelovecheskaya) }
                ?: continue
            // оплату удаляемой переносим на оставшуюся, если у той её нет
            if (izKabineta.oplataUid.isEmpty() && chelovecheskaya.oplataUid.isNotEmpty())
                db(c).execSQL("UPDATE broni SET oplata_uid = ? WHERE id = ?",
                    arrayOf(chelovecheskaya.oplataUid, izKabineta.id))
            db(c).delete("broni", "id = ?", arrayOf(chelovecheskaya.id.toString()))
            udaleno++
        }
        return udaleno
    }

}
