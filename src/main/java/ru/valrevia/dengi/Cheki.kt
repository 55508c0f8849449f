/*
 * Keeps receipts in the `cheki` table with optional photo copies in a private folder, extracts
 * amount, date, time, shop and fiscal numbers from receipt text or a photographed QR code, and
 * pairs receipts with expense operations. New receipts come from `izFoto` or from a `razobrat`
 * result and pass through `dobavit`, which checks `estTakoy` before inserting.
 * `sopostavitOzhidayushchie` runs a fixed order of steps: repair shop names, delete duplicates,
 * pair receipts one by one by closeness, pair groups of receipts through `gruppy`, then try hidden
 * expenses. Every pairing step shares a `zanyato` set of taken operation uids, so no operation
 * gets two receipts within one run. Writes through `dobavit`, `prikrepit`, `otkrepit` and `udalit`
 * call `Izmeneniya.otmetit()`.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import java.time.LocalDate
import java.util.Base64
import javax.mail.internet.MimeUtility
import kotlin.math.abs
import kotlin.math.min

/**
 * Чеки: хранение в БД и файлах, разбор текста и фото, сопоставление с операциями.
 */
object Cheki {

    /**
     * Parse result. `summa` is in kopecks, since `para` treats a difference of 100 as 1 ₽. `den`
     * and `vremya` are null when they are not found, and `fn`, `fd` and `fp` are empty strings
     * when missing.
     */
    data class Razbor(
        val summa: Long,
        val den: LocalDate?,
        val vremya: String?,
        val magazin: String,
        val pozicii: List<String>,
        val fn: String,
        val fd: String,
        val fp: String,
    )

    /**
     * Calls `Baza.poluchit(c).writableDatabase` on every use instead of keeping a handle in this
     * object.
     */
    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    // ---- хранилище файлов ----

    fun papka(c: Context): File = File(c.filesDir, "cheki").apply { mkdirs() }

    // ---- БД ----

    fun vse(c: Context, opUid: String? = null, bezPary: Boolean = false): List<ChekZapis> =
        db(c).rawQuery(
            "SELECT id, op_uid, den, vremya, summa, istochnik, magazin, tekst, fayl, fn, fd, fp " +
                    "FROM cheki" +
                    when {
                        // `opUid` takes precedence: if both `opUid` and `bezPary` are given, only
                        // the `opUid` filter applies. Rows are ordered newest day first, and
                        // within a day by higher id first.
                        opUid != null -> " WHERE op_uid = ?"
                        bezPary -> " WHERE op_uid = ''"
                        else -> ""
                    } + " ORDER BY den DESC, id DESC",
            if (opUid != null) arrayOf(opUid) else null,
        ).use { cu ->
            buildList {
                // Columns are read by position in the SELECT order. `den` goes through
                // `LocalDate.parse`, so stored days must be ISO text, and a malformed value
                // throws.
                while (cu.moveToNext()) add(ChekZapis(
                    cu.getLong(0), cu.getString(1), LocalDate.parse(cu.getString(2)),
                    cu.getString(3), cu.getLong(4), cu.getString(5), cu.getString(6),
                    cu.getString(7), cu.getString(8), cu.getString(9), cu.getString(10),
                    cu.getString(11),
                ))
            }
        }

    /** uid операций, к которым уже приклеен чек. */
    fun uidySChekom(c: Context): Set<String> = db(c).rawQuery(
        "SELECT DISTINCT op_uid FROM cheki WHERE op_uid != ''", null,
    ).use { cu -> buildSet { while (cu.moveToNext()) add(cu.getString(0)) } }

    /**
     * Дедупликация: тот же фискальный признак (ФН+ФД) или
     * то же (сумма, день, магазин) и то же время (или у одного из чеков его нет).
     */
    fun estTakoy(c: Context, ch: ChekZapis): Boolean = vse(c).any { est ->
        (ch.fd.isNotEmpty() && est.fd == ch.fd && est.fn == ch.fn) ||
                (est.summa == ch.summa && est.den == ch.den &&
                        est.magazin.equals(ch.magazin, ignoreCase = true) &&
                        (ch.vremya == null || est.vremya == null || est.vremya == ch.vremya))
    }

    /** Сырой текст режу до 6000 символов. -1, если такой чек уже есть. */
    fun dobavit(c: Context, ch: ChekZapis, msgId: String = ""): Long {
        // A duplicate returns -1 without writing anything. With no `fd`, a receipt of the same
        // sum, day and case-insensitive shop is a duplicate when either time is null: an existing
        // 14:05 receipt blocks a new one with no time. `estTakoy` loads the whole table, so its
        // cost grows with the number of rows.
        if (estTakoy(c, ch)) return -1
        // With `CONFLICT_IGNORE`, a row rejected by a table constraint also yields -1.
        // `Izmeneniya.otmetit()` still runs in that case.
        val id = db(c).insertWithOnConflict("cheki", null, ContentValues().apply {
            put("op_uid", ch.opUid)
            put("", ch.den.toString()); put("", ch.vremya); put("summa", ch.summa)
            put("istochnik", ch.istochnik); put("magazin", ch.magazin)
            // Only the raw text is truncated, to its first 6000 characters.
            put("tekst", ch.tekst.take(6000)); put("fayl", ch.fayl)
            put("", ch.fn); put("", ch.fd); put("", ch.fp)
            // An empty `msgId` is stored as NULL rather than as an empty string.
            put("msg_id", msgId.ifEmpty { null }); put("", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        Izmeneniya.otmetit()
        return id
    }

    fun prikrepit(c: Context, chekId: Long, opUid: String) {
        // Overwrites any existing link without checking it. Callers rely on their `zanyato` sets
        // to keep an operation from receiving a second receipt.
        db(c).execSQL("UPDATE cheki SET op_uid = ? WHERE id = ?", arrayOf(opUid, chekId))
        Izmeneniya.otmetit()
    }

    /** op_uid в '' = отвязать (чек остаётся в базе, снова появляется как «без пары»). */
    fun otkrepit(c: Context, chekId: Long) {
        // The photo file is kept, and `vse(c, bezPary = true)` returns the receipt again.
        db(c).execSQL("UPDATE cheki SET op_uid = '' WHERE id = ?", arrayOf(chekId))
        Izmeneniya.otmetit()
    }

    fun udalit(c: Context, ch: ChekZapis) {
        db(c).delete("cheki", "", arrayOf(ch.id.toString()))
        // The file is removed only when a path was stored, and the result of `delete()` is
        // ignored.
        if (ch.fayl.isNotEmpty()) File(ch.fayl).delete()
        Izmeneniya.otmetit()
    }

    // ---- ввод ----

    /** Фото чека -> копия файла -> распознавание QR. */
    @Throws(FileNotFoundException::class)
    fun izFoto(c: Context, uri: Uri, o: Operaciya): ChekZapis {
        // The target file name combines the operation uid with the current milliseconds. Despite
        // its name, `papka` is this file, not a folder.
        val papka = File(papka(c), "foto-${o.uid}-${System.currentTimeMillis()}.jpg")
        // The photo is copied before recognition, so the record points at a local copy rather than
        // at the `uri`.
        c.contentResolver.openInputStream(uri)?.use { vhod ->
            papka.outputStream().use { vhod.copyTo(it) }
        }
        // Any exception while loading, finding the QR code or parsing becomes null. The receipt
        // then takes its day and sum from the operation and has no time.
        val dannye = runCatching {
            Chek.zagruzit(c, uri)?.let(Chek::naytiQr)?.let(Chek::razobrat)
        }.getOrNull()
        // The copy carries the id returned by `dobavit`, so a duplicate photo comes back with id
        // -1.
        return ChekZapis(
            id = 0,
            opUid = o.uid,
            den = dannye?.den ?: o.den,
            vremya = dannye?.vremya,
            summa = dannye?.summa ?: o.summa,
            istochnik = "foto", magazin = o.opisanie, tekst = "",
            fayl = papka.path, fn = "", fd = "", fp = "",
        ).let { it.copy(id = dobavit(c, it)) }
    }

    // ---- распознавание чека ----

    fun razobrat(tekst: String, otKogo: String = "", tema: String = ""): Razbor? {
        // Replaces no-break spaces with plain spaces so the later patterns only need to handle
        // ordinary spaces.
        val t = tekst.replace('\u00a0', ' ').replace(Regex(""), " ")

        val qr = Regex("").find(t)
        if (qr != null) {
            // A QR match counts only if `Chek.razobrat` accepts it. Otherwise parsing continues
            // with the text heuristics below.
            val dannye = Chek.razobrat(qr.value)
            // Groups 3, 4 and 5 of the QR match become `fn`, `fd` and `fp`.
            if (dannye != null) return Razbor(
                dannye.summa, dannye.den, dannye.vremya,
                magazin(t, otKogo, tema), pozicii(t),
                qr.groupValues[3], qr.groupValues[4], qr.groupValues[5],
            )
        }

        // Two early exits return null before any amount search: one checks the text together with
        // the subject, the other checks the subject alone.
        if (!Regex("").containsMatchIn("$t $tema")) return null
        if (Regex("").containsMatchIn(tema) && !Regex("").containsMatchIn(t)) return null
        // Takes the largest matching total. Spaces are removed, and whole numbers get ".00"
        // appended first, so "1 250" becomes "1250.00" before `Vypiski.kop`. If nothing matches
        // here, the largest match of a second pattern is used. If that also finds nothing, the
        // function returns null.
        val summa = SUMMA_ITOG.findAll(t)
            .mapNotNull { m ->
                val s = m.groupValues[1].replace(" ", "")
                Vypiski.kop(if ('.' in s || ',' in s) s else "$s.00")
            }
            .maxOrNull()
            ?: Regex("")
                .findAll(t).mapNotNull { Vypiski.kop(it.groupValues[1].replace(" ", "")) }
                .maxOrNull()
            ?: return null

        val vremyaM = DATA.find(t)
        val den = vremyaM?.let {
            runCatching {
                // Two-digit years are moved into the 2000s: 24 becomes 2024. An impossible date
                // such as 31.02 throws inside `runCatching`, and the day is then looked up by
                // month name in `denSlovami`.
                val god = it.groupValues[3].toInt()
                LocalDate.of(if (god < 100) god + 2000 else god,
                    it.groupValues[2].toInt(), it.groupValues[1].toInt())
            }.getOrNull()
        } ?: denSlovami(t)
        val vremya = when {
            // The time is taken from the date match when it has group 4. Otherwise a separate time
            // search runs. The hour goes through `toInt()` before formatting.
            vremyaM != null && vremyaM.groupValues[4].isNotEmpty() ->
                "".format(vremyaM.groupValues[4].toInt(), vremyaM.groupValues[5])
            else -> Regex("").find(t)?.let {
                "".format(it.groupValues[1].toInt(), it.groupValues[2])
            }
        }

        // The minimum lengths passed to `razobratNomer` are 16 for `fn`, 1 for `fd` and 6 for
        // `fp`.
        return Razbor(
            summa, den, vremya,
            magazin(t, otKogo, tema), pozicii(t),
            razobratNomer(t, "", 16), razobratNomer(t, "", 1), razobratNomer(t, "", 6),
        )
    }

    /**
     * `dlina` is inserted as the lower bound of a repetition capped at 20. When nothing matches,
     * the result is an empty string.
     */
    private fun razobratNomer(s: String, nazv: String, dlina: Int): String =
        Regex("" + nazv + "" + dlina + ",20})").find(s)?.groupValues?.get(1).orEmpty()

    fun denSlovami(t: String): LocalDate? {
        val m = Regex("").find(t)
            ?: return null
        // When no entry of `MES` is a prefix of the month word, `indexOfFirst` gives -1. That
        // makes month 0, which `LocalDate.of` rejects, and `runCatching` turns the failure into
        // null.
        val mes = MES.indexOfFirst { m.groupValues[2].lowercase().startsWith(it) }
        return runCatching {
            LocalDate.of(m.groupValues[3].toInt(), mes + 1, m.groupValues[1].toInt())
        }.getOrNull()
    }

    private fun magazin(t: String, otKogo: String, tema: String): String {
        // The sender and subject are joined and lowercased. Branches are tested in order and the
        // first hit wins, so the order of the `when` branches matters.
        val ot = "$otKogo $tema".lowercase()
        return when {
            "ozon" in ot || "" in ot -> "Ozon"
            "wildberries" in ot || "" in ot ||
                    "" in Regex("").split(ot, 0) -> "Wildberries"
            "yandex" in ot || "" in ot -> ""
            "lamoda" in ot -> "Lamoda"
            "megamarket" in ot || "" in ot -> ""
            "yoomoney" in ot -> Regex("").find(t)
                ?.groupValues?.get(1)?.trim() ?: "ЮMoney"
            "ecom.sberbank" in ot -> Regex("")
                .find(t.substringAfter("", t).substringAfter('\n'))
                ?.groupValues?.get(1)?.trim() ?: "Сбер (оплата заказа)"
            "apple" in ot -> "Apple"
            "dom.ru" in ot || "" in ot -> ""
            "" in ot || "" in ot -> "Квартплата 24"
            else -> {
                // Fallback order: a group from the subject; then the first text match cut to 40
                // characters; then the sender, MIME-decoded when possible, cut before '<', trimmed
                // and limited to 40 characters.
                if (Regex("").find(tema) != null) Regex("").find(tema)!!.groupValues[1]
                else Regex("")
                    .find(t)?.value?.take(40)
                    ?: runCatching { MimeUtility.decodeText(otKogo) }.getOrDefault(otKogo)
                        .substringBefore('<').trim().trim(*charArrayOf()).take(40)
            }
        }
    }

    /** до 15 строк в сыром виде. */
    private fun pozicii(t: String): List<String> = t.lines()
        .map { it.trim() }
        .filter { it.length in 4..120 && Regex("").containsMatchIn(it) &&
                Regex("").containsMatchIn(it) && !Regex("").containsMatchIn(it) }
        .distinct()
        .take(15)

    // ---- подходящие пары ----

    /** Близость чека и операции в минутах, null, если они дальше суток друг от друга. */
    fun blizost(chDen: LocalDate?, chVremya: String?, o: Operaciya): Long? {
        // A receipt without a day scores 0 against every operation, so the choice among equal sums
        // rests only on list order.
        if (chDen == null) return 0 // дня в чеке нет - судим по сумме
        val dn = abs(o.den.toEpochDay() - chDen.toEpochDay())
        // An operation more than one calendar day away is never a candidate.
        if (dn > 1) return null
        val ch = blizostMin(chVremya)
        val op = blizostMin(o.vremya)
        // When both times are known, the signed difference in minutes is reduced by ±60, so a
        // one-hour offset counts as a match. Receipt 14:00 against operation 15:02 on the same day
        // gives d=62, and min(62, 2, 122) is 2. Without both times the score is days×1440+720: 720
        // for the same day, 2160 for the next day.
        return if (ch != null && op != null)
            ((o.den.toEpochDay() - chDen.toEpochDay()) * 1440 + (op - ch))
                .let { min(min(abs(it), abs(it - 60)), abs(it + 60)) }
        else dn * 1440 + 720 // без времени: штраф в полсуток
    }

    /**
     * Returns hours×60+minutes, or null when the string is null or does not match.
     */
    private fun blizostMin(s: String?): Int? =
        s?.let { Regex("").find(it) }
            ?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /**
     * Ближайшая по времени операция-расход на ту же сумму (до 1 ₽ разницы).
     * zanyato - uid уже занятых операций.
     */
    fun para(r: Razbor, ops: List<Operaciya>, zanyato: Set<String>): Operaciya? = ops
        .filter { !it.dohod && abs(it.summa - r.summa) <= 100 && it.uid !in zanyato }
        .mapNotNull { o -> blizost(r.den, r.vremya, o)?.let { o to it } }
        .minByOrNull { it.second }
        ?.first

    /**
     * Пара группы чеков с операцией: чеки одного дня и одного продавца,
     * сумма равна операции. Группа - от 2 чеков, отсортирована по времени,
     * перебираются подряд идущие сочетания.
     */
    fun gruppy(bez: List<ChekZapis>, ops: List<Operaciya>, zanyato: Set<String>):
            List<Pair<Operaciya, List<ChekZapis>>> {
        val res = mutableListOf<Pair<Operaciya, List<ChekZapis>>>()
        val zanChek = mutableSetOf<Long>()
        // Operations paired during this call are added to a local copy of `zanyato`. The caller's
        // set stays unchanged, so the caller must add them itself.
        val zanyato2 = zanyato.toMutableSet() // прикреплённые в этом запуске тоже заняты
        bez.groupBy { it.den to it.magazin.lowercase() }.values
            .filter { it.size >= 2 }
            .forEach { gruppa ->
                val sort = gruppa.sortedBy { it.vremya.orEmpty() }
                // `subList` has an exclusive end, so `b` runs up to `sort.size`. Every contiguous
                // run of at least two receipts is tried, starting from the earliest: for three
                // receipts the order is [0,1], [0,1,2], [1,2]. Null times sort first as empty
                // strings.
                for (a in sort.indices) for (b in a + 1..sort.size)
                    // Runs that contain a receipt already used in this call are skipped, so
                    // overlapping runs cannot both match.
                    sort.subList(a, b).takeIf { it.size >= 2 && it.none { x -> x.id in zanChek } }
                        ?.let { podgr ->
                            val sum = podgr.sumOf { it.summa }
                            // The run is matched as one receipt: the summed amount, with the day
                            // and time of its first receipt.
                            para(Razbor(sum, podgr.first().den, podgr.first().vremya, "", emptyList(), "", "", ""),
                                ops, zanyato2)?.let { o ->
                                    res += o to podgr
                                    zanChek += podgr.map { it.id }
                                    zanyato2 += o.uid
                                }
                        }
            }
        return res
    }

    /** Чистит и дедуплицирует чеки, прикрепляет непарные к операциям; возвращает число прикреплённых. */
    fun sopostavitOzhidayushchie(c: Context): Int {
        // остаточные =?...?= в магазине: декодирую, если что-то изменилось
        vse(c).filter { it.magazin.contains("=?") }.forEach { ch ->
            raskodirovat(ch.magazin.substringBefore('<').trim())
                .takeIf { it != ch.magazin }
                ?.let { db(c).execSQL(
                    "UPDATE cheki SET magazin = ? WHERE id = ?",
                    arrayOf(it.trim().trim(*charArrayOf()).take(40), ch.id),
                ) }
        }
        // дедупликация: 1) чеки с одним фискальным признаком (ФН:ФД);
        // 2) без признака - та же сумма, день и магазин.
        val klyuchi = linkedMapOf<String, MutableList<ChekZapis>>()
        // The key is "fn:fd" when `fd` is present. Otherwise it is "sum:day:lowercased shop". A
        // `LinkedHashMap` keeps the groups in `vse` order.
        vse(c).forEach { ch ->
            val k = if (ch.fd.isNotEmpty()) "" + ch.fn + ":" + ch.fd
            else "" + ch.summa + ":" + ch.den + ":" + ch.magazin.lowercase()
            klyuchi.getOrPut(k) { mutableListOf() } += ch
        }
        // Example without `fd`: times 10:00, 12:00 and none give {10:00 plus the receipt without
        // time} and {12:00}. If only one distinct time exists, or none at all, the group stays
        // whole.
        val gruppy = klyuchi.values.flatMap { grupp ->
            // без фискального признака: разное время = разные покупки, чеки без времени идут к первой
            if (grupp.firstOrNull()?.fd?.isNotEmpty() == true) listOf(grupp)
            else grupp.groupBy { it.vremya.orEmpty() }.let { p ->
                if (p.keys.size <= 1) listOf(grupp)
                else {
                    val bez = p[""].orEmpty()
                    p.filterKeys { it.isNotEmpty() }.values.mapIndexed { i, g ->
                        if (i == 0) g + bez else g
                    }
                }
            }
        }
        // In each group, the receipt kept is the first after sorting, which puts receipts with an
        // operation first and receipts with a time next. All others are deleted.
        gruppy.filter { it.size > 1 }
            .forEach { grupp ->
                val osn = grupp.sortedWith(compareByDescending<ChekZapis> { it.opUid.isNotEmpty() }
                    .thenByDescending { it.vremya != null })
                // оставляю чек с парой, из прочих - со временем
                osn.drop(1).forEach { db(c).delete("cheki", "", arrayOf(it.id.toString())) }
            }
        // Unpaired receipts are reloaded, because the earlier steps changed and removed rows.
        val bez = vse(c, bezPary = true)
        if (bez.isEmpty()) return 0
        // Candidate operations run from two days before the earliest unpaired receipt up to today,
        // excluding hidden ones. `bez` is non-empty here, so `minOf` cannot throw.
        val ops = Baza.poluchit(c)
            .zaDniKromeSkrytyh(bez.minOf { it.den }.minusDays(2), LocalDate.now())
        // Starts from every operation that already has a receipt, so existing links are never
        // taken over.
        val zanyato = uidySChekom(c).toMutableSet()
        var sdelano = 0
        val zanChek = mutableSetOf<Long>()

        // пары по одной: сначала самые близкие по времени
        bez.mapNotNull { ch ->
            val o = para(Razbor(ch.summa, ch.den, ch.vremya, ch.magazin, emptyList(),
                ch.fn, ch.fd, ch.fp), ops, zanyato)
            // A first pass scores each receipt against its best operation and sorts by closeness,
            // so the closest pairs are linked first. `Long.MAX_VALUE` sends unscored pairs to the
            // end.
            o?.let { Triple(ch, it, blizost(ch.den, ch.vremya, it) ?: Long.MAX_VALUE) }
        }.sortedBy { it.third }.forEach { (ch) ->
            val para = para(Razbor(ch.summa, ch.den, ch.vremya, ch.magazin, emptyList(), "", "", ""), // пере-проверка: операция могла уйти другому чеку
                ops, zanyato)
            // The second `para` call sees every operation taken so far. It may return a different
            // operation than the first pass, or none.
            if (para != null) {
                prikrepit(c, ch.id, para.uid); zanyato += para.uid; zanChek += ch.id; sdelano++
            }
        }

        // группы чеков с одной операцией - на оставшееся
        val ostatok = bez.filter { it.id !in zanChek }
        // Receipts that were not linked one by one go into `gruppy`. Its operations are then added
        // to `zanyato` here.
        gruppy(ostatok, ops, zanyato).forEach { (o, grupp) ->
            grupp.forEach { prikrepit(c, it.id, o.uid); zanChek += it.id }
            // `sdelano` counts receipts linked, not operations.
            zanyato += o.uid; sdelano += grupp.size
        }

        // скрытые расходы с признаком в сыром тексте тоже годятся в пару
        val panu = Baza.poluchit(c).skrytye().filter {
            // Hidden expenses qualify only when their raw text contains the marker and their day
            // is no earlier than two days before the earliest unpaired receipt.
            !it.dohod && "" in it.syroe && !it.den.isBefore(bez.minOf { it.den }.minusDays(2))
        }
        if (panu.isNotEmpty())
            // Only receipts still unlinked after both earlier steps are tried against the hidden
            // expenses.
            bez.filter { it.id !in zanChek }.forEach { ch ->
                para(Razbor(ch.summa, ch.den, ch.vremya, ch.magazin, emptyList(), "", "", ""),
                    panu, zanyato)?.let { o ->
                    prikrepit(c, ch.id, o.uid); zanyato += o.uid; sdelano++
                }
            }
        return sdelano
    }

    /** Раскодирует MIME-слова в строке; что не раскодировалось, остаётся как было. */
    fun raskodirovat(s: String): String =
        Regex("").replace(s) { m ->
            runCatching {
                // An unknown charset name throws, and the surrounding `runCatching` then keeps the
                // original encoded word.
                val charset = Charset.forName(m.groupValues[1])
                if (m.groupValues[2].equals("", true)) {
                    // Base64 text is cut to a multiple of 4 before decoding: 10 characters become
                    // 8.
                    val g = m.groupValues[3].let { it.take(it.length - it.length % 4) }
                    String(Base64.getDecoder().decode(g), charset).trimEnd(*charArrayOf()) +
                            if (m.groupValues[4].isEmpty()) "" else ""
                } else MimeUtility.decodeText(m.value)
            }.getOrDefault(m.value)
        }

    /** Подсказка по типу, найденному в тексте чека. */
    fun podskazka(ch: ChekZapis): String? =
        when (Impuls.tipPoSlovam(ch.tekst)) {
            // Returns null when `Impuls.tipPoSlovam` finds no type in the receipt text.
            null -> null
            "kvartira" -> ""
            "smeny" -> ""
            "avtomaty" -> ""
            else -> ""
        }

    private val SUMMA_ITOG = Regex("")
    private val DATA = Regex("")
    /**
     * `denSlovami` uses index+1 as the month number, so these entries must stay in calendar order.
     */
    private val MES = listOf("", "", "", "", "", "",
        "", "", "", "", "", "")
}
