/*
 * Runs a taxi-driver shift mode on the first project whose tip is "smeny". It posts daily rent and
 * deposit as expense operations, tracks the shift start, records takings and reports whether the
 * day has paid off. Shared state lives in the "dengi_taksi" preferences under three keys:
 * smena_start, where 0 means no shift; arenda_do, the last day rent was posted; and otbita, the
 * day-paid-off flag. Finished shifts go to the smeny table in Baza. nachat catches up rent before
 * storing the start time, zakonchit records optional takings, clears the start and writes history,
 * and komanda routes short phrases to these. Amounts are kopecks.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.min

/**
 * Режим смены для таксистов: ежедневная аренда и залог по проекту с tip=smeny,
 * учёт смен и выручки этого проекта.
 */
object Taksi {

    /**
     * Hour:minute format, used for the shift start time and the paid-off time.
     */
    private val VREMYA: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("dengi_taksi", Context.MODE_PRIVATE)

    /** Проект-такси (первый с tip=smeny). */
    fun proekt(c: Context): Proekt? = Proekty.vse(c).firstOrNull { it.tip == "smeny" }

    /**
     * Start time in epoch milliseconds; 0L when it was never stored or after zakonchit resets it.
     */
    fun nachalo(c: Context): Long = prefs(c).getLong("smena_start", 0L)
    fun idet(c: Context): Boolean = nachalo(c) > 0

    /** Ежедневная аренда = аренда + комиссия; залог — до залог_max. */
    fun denArendy(
        arenda: Long, komissiya: Long, zalogDen: Long, zalogMax: Long, zalogUzhe: Long,
    ): Pair<Long, Long> {
        val dolg = arenda + komissiya
        // The deposit is capped by what remains up to zalogMax. Example: zalogDen 50_000, zalogMax
        // 2_000_000, zalogUzhe 1_980_000 gives 20_000. Once zalogUzhe reaches the max,
        // coerceAtLeast yields 0, never a negative amount.
        val zalog = min(zalogDen, (zalogMax - zalogUzhe).coerceAtLeast(0))
        return dolg to zalog
    }

    /**
     * Догоняет аренду с последней отметки до seg операциями проекта, по одной
     * на день (не больше 62 дней за вызов). Не догоняет, если аренда
     * остановлена или задан платёж без режима «сама».
     */
    fun dogonyatArendu(c: Context, seg: LocalDate = LocalDate.now()) {
        val p = proekt(c) ?: return
        // A set arenda_stop disables posting entirely.
        if (p.nastroyki.optBoolean("arenda_stop", false)) return
        // A positive plat_summa blocks automatic rent unless arenda_sama is also set.
        if (p.chislo("plat_summa", 0) > 0 && !p.nastroyki.optBoolean("arenda_sama", false)) return
        val baza = Baza.poluchit(c)
        val otmetka = prefs(c).getString("arenda_do", null)
        // Without a marker this resolves to today after the plusDays below, so the first run posts
        // only the current day; otherwise posting starts the day after the marker.
        var den = if (otmetka == null) seg.minusDays(1) else LocalDate.parse(otmetka)
        den = den.plusDays(1)
        // Уже внесённый залог (следующий берётся только до залог_max).
        var zalogUzhe = baza.vseZaDni(LocalDate.of(2000, 1, 1), seg)
            .filter { it.proekt == p.uid && it.kategoriya == "Залог (вернётся)" }
            .sumOf { it.summa }
        var got = 0
        // Posts each day through seg inclusive, capped at 62 per call; remaining days are picked
        // up on the next call because the marker advances. Example: a marker 10 days back posts 10
        // days.
        while (!den.isAfter(seg) && got < 62) {
            // Settings are read for every day, with defaults of 200_000 rent and a 50_000 per day
            // deposit capped at 2_000_000. zalogUzhe changes inside the loop, so the cap also
            // holds across days posted in one call.
            val (arendaSum, zalogSum) = denArendy(
                p.chislo("arenda", 200_000), p.chislo("komissiya", 0),
                p.chislo("zalog_den", 50_000), p.chislo("zalog_max", 2_000_000), zalogUzhe,
            )
            baza.dobavit(Operaciya(summa = arendaSum, dohod = false,
                kategoriya = "Аренда авто", opisanie = "Аренда машины",
                den = den, istochnik = "avto",
                koshelek = p.koshelek, proekt = p.uid))
            // A deposit operation is added only while the cap still leaves room.
            if (zalogSum > 0) {
                baza.dobavit(Operaciya(summa = zalogSum, dohod = false,
                    kategoriya = "Залог (вернётся)",
                    opisanie = "Залог за машину",
                    den = den, istochnik = "avto",
                    koshelek = p.koshelek, proekt = p.uid))
                zalogUzhe += zalogSum
            }
            // The marker is saved after every day, so days already posted are never posted twice
            // if the loop stops midway.
            prefs(c).edit().putString("arenda_do", den.toString()).apply()
            den = den.plusDays(1)
            got++
        }
        // Signals a change only when at least one day was posted.
        if (got > 0) Izmeneniya.otmetit()
    }

    /**
     * Marks yesterday as done, so the next catch-up starts from today and skips any gap days.
     */
    fun vozobnovit(c: Context) {
        // Старт «с сегодня» — вчера помечаем уже взятым.
        prefs(c).edit().putString("arenda_do", LocalDate.now().minusDays(1).toString()).apply()
    }

    fun nachat(c: Context): String {
        val p = proekt(c) ?: return "Сначала заведите проект «Такси» (вкладка «Проекты и ИП» → Проекты)."
        if (idet(c)) return "Смена уже идёт с ${
            Instant.ofEpochMilli(nachalo(c)).atZone(ZoneId.systemDefault()).format(VREMYA)}."
        // Заход на день: дозаписать всю аренду до сегодня.
        dogonyatArendu(c)
        // Clearing otbita lets zapisatDohod announce the paid-off moment again for this shift.
        prefs(c).edit().putLong("smena_start", System.currentTimeMillis()).putBoolean("otbita", false).apply()
        val seg = LocalDate.now()
        // Today's expense total already includes the rent just posted by dogonyatArendu.
        val dolg = dolgDnya(c, p, seg)
        return "Смена началась. Чтобы окупить день, нужно ${summaSlovami(dolg)}."
    }

    /** Расходы дня по проекту без залога. */
    fun dolgDnya(c: Context, pr: Proekt, den: LocalDate): Long {
        val ops = Baza.poluchit(c).vseZaDni(den, den)
            .filter { it.proekt == pr.uid && !it.dohod && it.kategoriya != "Залог (вернётся)" }
        return ops.sumOf { it.summa }
    }

    /** Смена как запись из истории смен. */
    data class Smena(val nachalo: Long, val konec: Long, val zarabotano: Long, val rashody: Long) {
        /**
         * Whole minutes by integer division.
         */
        val minut get() = (konec - nachalo) / 60_000
        val chistymi get() = zarabotano - rashody
        /**
         * Example: 90 minutes and chistymi 300_000 gives 300_000 * 60 / 90 = 200_000 per hour; 0
         * minutes yields 0 instead of dividing.
         */
        val vChas get() = if (minut > 0) chistymi * 60 / minut else 0L
    }

    /** Итог текущей смены (копейки). */
    data class SmenaItog(val zarabotano: Long, val rashody: Long, val minut: Long) {
        val chistymi get() = zarabotano - rashody
        val vChas get() = if (minut > 0) chistymi * 60 / minut else 0L
    }

    /** Итог сегодняшней смены: доходы, расходы без залога и сколько в час. */
    fun itogSmeny(opsDnya: List<Operaciya>, minut: Long): SmenaItog {
        val zar = opsDnya.filter { it.dohod }.sumOf { it.summa }
        val rash = opsDnya.filter { !it.dohod && it.kategoriya != "Залог (вернётся)" }.sumOf { it.summa }
        return SmenaItog(zar, rash, minut)
    }

    /** Завершение смены: итог за смену, в час и за неделю. */
    fun zakonchit(c: Context, zarabotal: Long?): String {
        val p = proekt(c) ?: return "Проекта «Такси» нет."
        val start = nachalo(c)
        val seg = LocalDate.now()
        // Takings are recorded without a notification, before the start is cleared.
        if (zarabotal != null && zarabotal > 0) zapisatDohod(c, p, zarabotal, uvedomlyat = false)
        prefs(c).edit().putLong("smena_start", 0L).apply()
        // Minutes are 0 when no shift was running.
        val min = if (start > 0) (System.currentTimeMillis() - start) / 60000 else 0L
        // Counts every operation of the day for the project, not only those inside the shift
        // window.
        val opsDnya = Baza.poluchit(c).vseZaDni(seg, seg).filter { it.proekt == p.uid }
        val itog = itogSmeny(opsDnya, min)
        // Смена в историю.
        if (start > 0) {
            Baza.poluchit(c).writableDatabase.insert("smeny", null, ContentValues().apply {
                put("proekt", p.uid)
                put("nachalo", start)
                put("konec", System.currentTimeMillis())
                put("zarabotano", itog.zarabotano)
                put("rashody", itog.rashody)
            })
        }
        val nedelya = nedelya(c, p, seg)
        val cel = p.chislo("cel_nedeli", 0)
        val sb = StringBuilder()
        sb.append("Смена ${min / 60} ч ${min % 60} мин. ")
        sb.append("Заработано ${summaSlovami(itog.zarabotano)}, ")
        sb.append("расходы ${summaSlovami(itog.rashody)}, ")
        sb.append(if (itog.chistymi >= 0) "чистыми ${summaSlovami(itog.chistymi)}" else "в минусе ${summaSlovami(-itog.chistymi)}")
        // The hourly rate is shown only for shifts of at least 30 minutes.
        if (min >= 30) sb.append(", это ${summaSlovami(itog.vChas)} в час")
        sb.append(". За неделю чистыми ${summaSlovami(nedelya)}")
        if (cel > 0) {
            // The goal counts as met at exact equality.
            sb.append(if (nedelya >= cel) " — недельная цель собрана, можно отдохнуть 🌴 (выходной всё равно стоит аренду)."
            else ", до цели ${summaSlovami(cel - nedelya)}.")
        } else sb.append(".")
        return sb.toString()
    }

    /** Чистыми за неделю (пн–сегодня) по проекту. */
    fun nedelya(c: Context, pr: Proekt, seg: LocalDate): Long {
        // Moves to the Monday of the same week; on a Monday it returns seg itself.
        val nachalo = seg.with(DayOfWeek.MONDAY)
        val ops = Baza.poluchit(c).vseZaDni(nachalo, seg).filter { it.proekt == pr.uid }
        return Proekty.itog(ops).chistymi
    }

    /**
     * Записывает выручку и говорит, на сколько день в плюсе/минусе.
     * «День отбит» — только когда чистыми ≥ 0.
     */
    fun zapisatDohod(c: Context, pr: Proekt, summa: Long, uvedomlyat: Boolean = true): String {
        val b = Baza.poluchit(c)
        val seg = LocalDate.now()
        b.dobavit(Operaciya(summa = summa, dohod = true,
            kategoriya = "Подработка", opisanie = "Такси",
            den = seg, koshelek = pr.koshelek, proekt = pr.uid))
        Izmeneniya.otmetit()
        val itog = Proekty.itog(b.vseZaDni(seg, seg).filter { it.proekt == pr.uid })
        // The paid-off message is produced once until otbita is cleared by nachat; later entries
        // fall through to the plain replies below.
        if (itog.chistymi >= 0 && !prefs(c).getBoolean("otbita", false)) {
            prefs(c).edit().putBoolean("otbita", true).apply()
            val t = "Аренда и расходы дня отбиты в ${
                LocalTime.now().format(VREMYA)} ✅ Дальше — чистыми."
            // A notification is shown only when uvedomlyat is true; zakonchit passes false.
            if (uvedomlyat) {
                Uvedomleniya.prostoe(c, "🚕 День окупился", t, 990400)
            }
            return t
        }
        return if (itog.chistymi < 0) "Записал. До окупаемости дня ещё ${summaSlovami(-itog.chistymi)}."
        else "Записал. Сегодня чистыми ${summaSlovami(itog.chistymi)}."
    }

    /**
     * Быстрая команда смены. `null` — не распознал, отдать обычному разбору.
     * «на линию» / «начал» → старт смены; «закончил» → итог смены;
     * «заработал 2500» → запись выручки.
     */
    fun komanda(c: Context, tekst: String): String? {
        // Lowercased, ё replaced by е and trimmed, so the patterns below only need е forms.
        val s = tekst.lowercase().replace('ё', 'е').trim()
        // Start phrases are anchored to the beginning of the text, and the first form must also
        // match to its end.
        if (Regex("^(вышел|выхожу|выехал|начал|начинаю|старт|поехал)\\s*(на линию|на смену|смену|работать|в такси|таксовать)?$|^на линии$|^начал смену|^(погнали|поехали) (работать|таксовать)").containsMatchIn(s)) {
            return nachat(c)
        }
        // Takes the largest digit group after the Chisla conversions and multiplies it by 100.
        // Example: "заработал 2500" gives 250_000 kopecks; no digits gives null.
        val summa = Chisla.vCifry(s).let { s2 ->
            Regex("(\\d+)").findAll(Chisla.dengi(s2)).map { it.value.toLong() }.maxOrNull()
        }?.let { it * 100 }
        // Finishing phrases count only while a shift is running or a sum was given; otherwise text
        // such as "домой" goes to ordinary parsing.
        val zakonchil = (idet(c) || summa != null) &&
            Regex("^(всё|все)?[,.\\s]*(закончил|заканчиваю|ушел с линии|конец смены|смену закончил|закончил смену|домой|еду домой|на сегодня хватит|хватит на сегодня|отработал)")
                .containsMatchIn(s)
        if (zakonchil) return zakonchit(c, summa)
        // «заработал 2500» — добавить доход, если смена идёт.
        if (idet(c) && summa != null &&
            Regex("^(заработал|заработано|доход|выручка|получил|итог)").containsMatchIn(s)) {
            val p = proekt(c) ?: return null
            return zapisatDohod(c, p, summa)
        }
        return null
    }

    /** Во время смены расходы на машину относит к проекту «Такси». */
    fun vSmene(c: Context, ch: Chernovik): Chernovik {
        // Only expense drafts made during a running shift are considered.
        if (idet(c) && !ch.dohod) {
            val p = proekt(c)
            if (p != null) {
                // A draft is reassigned if its category is Авто or Транспорт, or if its
                // description or source text matches the case-insensitive vehicle-cost pattern.
                if (ch.kategoriya !in setOf("Авто", "Транспорт") &&
                    !Regex("(?iu)заправ|бензин|газ|топлив|мойк|штраф|парков|омывайк")
                        .containsMatchIn(ch.opisanie + " " + ch.ishodnik)) {
                    return ch
                }
                // Only the wallet and project change; every other draft field is kept.
                return ch.copy(koshelek = p.koshelek, proekt = p.uid)
            }
        }
        return ch
    }

    /** Последние смены проекта (новые сверху). */
    fun smeny(c: Context, uid: String, skolko: Int = 30): List<Smena> {
        val out = mutableListOf<Smena>()
        // Newest first by id, limited to skolko rows; uid is bound as a parameter.
        Baza.poluchit(c).readableDatabase.rawQuery(
            "SELECT nachalo, konec, zarabotano, rashody FROM smeny WHERE proekt = ? ORDER BY id DESC LIMIT $skolko",
            arrayOf(uid),
        ).use { cur ->
            while (cur.moveToNext()) out.add(
                Smena(cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getLong(3)))
        }
        return out
    }

    /** Строка о ходе текущей смены. */
    fun tekstSmeny(c: Context): String? {
        val p = proekt(c) ?: return null
        if (!idet(c)) return null
        // Elapsed whole minutes since the stored start.
        val min = (System.currentTimeMillis() - nachalo(c)) / 60000
        val itog = Proekty.itog(
            Baza.poluchit(c).vseZaDni(LocalDate.now(), LocalDate.now()).filter { it.proekt == p.uid })
        // The day's status uses the project's operations for today, not only those since the
        // start.
        return "🚕 Смена ${min / 60} ч ${min % 60} мин · " +
            if (itog.chistymi >= 0) "чистыми ${Summa.tekst(itog.chistymi)} ✅"
            else "до окупаемости дня ${Summa.tekst(-itog.chistymi)}"
    }
}
