/*
 * Keeps the user's debts in the obyazatelstva table and works out what overdue debt costs, in what
 * order to pay it and which deadlines are near. vse, zapisat and udalit read and write rows as
 * Obyazatelstvo. The accrual functions turn a record and a current date into a sum of money or an
 * annual rate. plan sorts open records by gruppa, then by cena or by balance. Incoming
 * notification text is screened by a regex, stored in riski_sobytiya and announced, while napomnit
 * walks the open records to post deadline reminders; the last two functions fill document
 * templates from a record's fields.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.min

// Обязательства и риски: виды долгов, стадии, правила начислений, порядок погашения
// (лавина и снежный ком), события взыскания, напоминания и шаблоны документов.

object Riski {

    const val PM_2026 = 20_644_00L          // прожиточный минимум
    /**
     * Used by penyZhkh as the default rate and by cena for the zhkh steps.
     */
    const val STAVKA_ZHKH = 9.5             // ставка для пеней ЖКХ, % годовых

    // виды обязательств: код → название
    val TIPY: List<Pair<String, String>> = listOf(
        "kredit_ip" to "🏦 Кредит на ИП",
        "kredit_fl" to "🏦 Кредит (личный)",
        "zhkh" to "🏠 ЖКХ",
        "nalog" to "🧾 Налоги и взносы",
        "chastnyy" to "🤝 Частный долг",
        "drugoe" to "📄 Другое",
    )

    // стадии: код → название
    val STADII: List<Pair<String, String>> = listOf(
        "plachu" to "плачу по графику",
        "prosrochka" to "просрочка",
        "restrukt" to "реструктуризация",
        "trebovanie" to "требование банка",
        "prikaz" to "судебный приказ",
        "isk" to "иск в суде",
        "reshenie" to "решение суда",
        "nadpis" to "надпись нотариуса",
        "fssp" to "у приставов",
        "kollektor" to "у коллекторов",
        "zakryt" to "закрыт",
    )

    // признаки взыскания / исполнительного производства в тексте уведомления.
    private val PRIZNAKI = Regex(
        "(?iu)" +
            "исполнительн\\S* производств|фссп|судебн\\S* пристав|" +
            "наложен\\S* арест|арест(?:ован)?\\S* (?:сч[её]т|средств|денежн)|" +
            "ограничен\\S* (?:по )?сч[её]т|списан\\S* по исполнительн|исполнительн\\S* (?:лист|документ)|" +
            "инкассов\\S* поручени|судебн\\S* приказ"
    )

    /**
     * Every query and write below goes through this call, always asking for the writable database,
     * even for reads.
     */
    private fun db(c: Context): SQLiteDatabase = Baza.poluchit(c).writableDatabase

    /**
     * Null or blank text gives null; any other text must be an ISO date such as yyyy-MM-dd, or
     * LocalDate.parse throws.
     */
    private fun parse(s: String?): LocalDate? =
        s?.takeIf { it.isNotBlank() }?.let(LocalDate::parse)

    // ===== записи =====

    fun vse(c: Context, sZakrytymi: Boolean = false): List<Obyazatelstvo> {
        // The column order here is the positional order read below and passed to the Obyazatelstvo
        // constructor, so the two must change together.
        val corp = "id, imya, tip, summa, procent, neustoyka, prosrochka_s, platezh_mes, " +
            "stadiya, priznanie, prikaz_poluchen, nomer_ip, primechanie, den_platezha"
        // By default closed records are left out; sZakrytymi = true returns every row.
        val usl = if (sZakrytymi) "" else " WHERE stadiya != 'zakryt'"
        // use closes the cursor only after toList has drained the sequence, which ends when
        // moveToNext returns false.
        return db(c).rawQuery("SELECT $corp FROM obyazatelstva$usl ORDER BY id", null).use { kursor ->
            generateSequence { if (kursor.moveToNext()) kursor else null }.map {
                // Empty date columns become null through parse, and a null nomer_ip or primechanie
                // becomes an empty string.
                Obyazatelstvo(
                    it.getLong(0), it.getString(1), it.getString(2), it.getLong(3),
                    it.getDouble(4), it.getDouble(5), parse(it.getString(6)),
                    it.getLong(7), it.getString(8), parse(it.getString(9)),
                    parse(it.getString(10)), it.getString(11) ?: "",
                    it.getString(12) ?: "", it.getInt(13),
                )
            }.toList()
        }
    }

    // новая запись (id = 0) добавляется, существующая обновляется; возвращает id.
    fun zapisat(c: Context, o: Obyazatelstvo): Long {
        val col = ContentValues().apply {
            put("imya", o.imya); put("tip", o.tip); put("summa", o.summa)
            put("procent", o.procent); put("neustoyka", o.neustoyka)
            put("prosrochka_s", o.prosrochkaS?.toString()); put("platezh_mes", o.platezhMes)
            put("stadiya", o.stadiya); put("priznanie", o.priznanie?.toString())
            put("prikaz_poluchen", o.prikazPoluchen?.toString())
            put("nomer_ip", o.nomerIp); put("primechanie", o.primechanie)
            put("den_platezha", o.denPlatezha)
        }
        // insert returns -1 when the row can't be added; the update branch returns the passed id
        // without checking how many rows changed.
        val id = if (o.id == 0L) db(c).insert("obyazatelstva", null, col)
        else { db(c).update("obyazatelstva", col, "id = ?", arrayOf(o.id.toString())); o.id }
        // Called after this write, after the delete in udalit and after a stored event in
        // izSoobshcheniya.
        Izmeneniya.otmetit()
        return id
    }

    fun udalit(c: Context, id: Long) {
        db(c).delete("obyazatelstva", "id = ?", arrayOf(id.toString()))
        Izmeneniya.otmetit()
    }

    // ===== правила начислений =====

    // пени за ЖКХ с 31-го дня: до 3 мес = 1/300, свыше = 1/130 ставки; без ограничения срока.
    fun penyZhkh(summa: Long, dney: Long, stavka: Double = STAVKA_ZHKH): Long {
        // Days 1–30 carry no penalty, days 31–90 accrue at 1/300 of the rate per day, and each day
        // past 90 at 1/130; 120 days gives 60 days in the first band and 30 in the second.
        val dney31do90 = (min(dney, 90L) - 30).coerceAtLeast(0L)
        val ostalnoe = (dney - 90).coerceAtLeast(0L)
        // Example: summa 100000 for 120 days gives 100000 × 9.5 / 100 = 9500, times (60/300 +
        // 30/130 ≈ 0.4308) ≈ 4092.3, rounded to 4092; at 30 days or fewer the result is 0.
        return Math.round(summa * stavka / 100 * (dney31do90 / 300.0 + ostalnoe / 130.0))
    }

    // неустойка по кредиту: для потребительского не выше 20% годовых, иначе — полная ставка.
    fun neustoyka(summa: Long, stavkaGod: Double, dney: Long, potreb: Boolean): Long {
        // Example: 36% on a consumer loan is capped to 20%, so 100000 for 30 days gives 100000 ×
        // 20 / 100 × 30 / 365 ≈ 1643.8, rounded to 1644.
        val stavka = if (potreb) min(stavkaGod, 20.0) else stavkaGod
        return Math.round(summa * stavka / 100 * dney / 365.0)
    }

    // проценты с основного долга: сумма × % × дни / 365.
    fun procenty(summa: Long, stavkaGod: Double, dney: Long): Long =
        Math.round(summa * stavkaGod / 100 * dney / 365.0)

    // сколько накопилось за дни просрочки: кредит = проценты + неустойка,
    // ЖКХ = пени, остальное — 0.
    fun nabezhalo(o: Obyazatelstvo, seg: LocalDate): Long {
        // No overdue start date means nothing has accrued.
        val start = o.prosrochkaS ?: return 0L
        // A start date after seg is clamped to 0 days, so every branch then gives 0.
        val dney = ChronoUnit.DAYS.between(start, seg).coerceAtLeast(0L)
        // kredit_fl counts as consumer credit and gets the 20% cap, kredit_ip does not. Example:
        // kredit_fl, summa 100000, procent 10, neustoyka 36, 30 days: 1644 penalty plus 100000 ×
        // 10 / 100 × 30 / 365 ≈ 822 interest gives 2466.
        return when (o.tip) {
            "kredit_fl", "kredit_ip" ->
                (neustoyka(o.summa, o.neustoyka, dney, o.tip == "kredit_fl") +
                    procenty(o.summa, o.procent, dney))
            "zhkh" -> penyZhkh(o.summa, dney)
            else -> 0L
        }
    }

    // эффективная цена долга (% годовых, для сортировки лавины): пени ЖКХ по ступеням,
    // кредиты — процентная ставка + неустойка, остальное — его процентная ставка.
    fun cena(o: Obyazatelstvo, seg: LocalDate): Double {
        val start = o.prosrochkaS
        // dney isn't clamped here; a future start yields a negative count, which falls into the
        // zero branch for zhkh.
        val dney = if (start == null) 0L else ChronoUnit.DAYS.between(start, seg)
        return when (o.tip) {
            "kredit_fl" -> o.procent + min(o.neustoyka, 20.0)
            "kredit_ip" -> o.procent + o.neustoyka
            "zhkh" -> when {
                // The per-day fractions turned into an annual rate: 9.5 × 365 / 130 ≈ 26.67% past
                // 90 days and 9.5 × 365 / 300 ≈ 11.56% from day 31.
                dney > 90 -> STAVKA_ZHKH * 365 / 130
                dney > 30 -> STAVKA_ZHKH * 365 / 300
                else -> 0.0
            }
            else -> o.procent
        }
    }

    // группы очерёдности: налоги 1, ЖКХ 2, суд и приставы 3, кредиты 4, остальное 5.
    fun gruppa(o: Obyazatelstvo): Int = when {
        // Branches are checked in order, so type beats stage: a zhkh debt at stage fssp stays in
        // group 2, while a credit at stage prikaz moves to group 3.
        o.tip == "nalog" -> 1
        o.tip == "zhkh" -> 2
        o.stadiya in setOf("fssp", "reshenie", "nadpis", "prikaz", "isk") -> 3
        o.tip.startsWith("kredit") -> 4
        else -> 5
    }

    // план: незакрытые по группе, внутри группы — лавина (самый дорогой первым)
    // или снежный ком (самый маленький остаток первым).
    fun plan(spisok: List<Obyazatelstvo>, lavina: Boolean, seg: LocalDate): List<Obyazatelstvo> {
        // Closed records are dropped here, so plan also accepts the full list from vse(c, true).
        val akt = spisok.filter { it.stadiya != "zakryt" }
        // Smaller keys come first: lavina negates cena so the highest rate leads, otherwise the
        // smallest summa leads; sortedWith is stable, so ties keep input order. A 26.67% zhkh debt
        // in group 2 still follows every nalog in group 1.
        return akt.sortedWith(
            compareBy<Obyazatelstvo> { gruppa(it) }
                .thenBy { if (lavina) -cena(it, seg) else it.summa.toDouble() }
        )
    }

    // исковая давность: три года от признания долга, а без него — от начала просрочки.
    fun davnostNeRanshe(o: Obyazatelstvo): LocalDate? =
        (o.priznanie ?: o.prosrochkaS)?.plusYears(3)

    // возражения на судебный приказ — 10 дней с получения.
    fun vozrazheniyaDo(o: Obyazatelstvo): LocalDate? =
        o.prikazPoluchen?.plusDays(10)

    // у ИП есть не частный долг на стадии, при которой возможен арест счёта.
    fun riskArestaSchetaIp(spisok: List<Obyazatelstvo>, ip: Boolean): Boolean {
        // Only an individual entrepreneur is checked; for anyone else the answer is false.
        if (!ip) return false
        return spisok.any {
            // This stage set is wider than the court set in gruppa, also counting trebovanie and
            // prosrochka; closed records never match since zakryt isn't in it.
            it.stadiya in setOf("fssp", "reshenie", "nadpis", "prikaz", "isk", "trebovanie", "prosrochka") &&
                it.tip != "chastnyy"
        }
    }

    // ===== события взыскания =====

    // заголовок и текст с нормализованными пробелами; null, если признаков взыскания нет,
    // иначе первые 220 символов.
    fun razobrat(tekst: String, zagolovok: String): String? {
        // Collapsing each whitespace run to one space lets the patterns, written with single
        // spaces, match text split across lines.
        val s = (zagolovok + ". " + tekst).replace(Regex("\\s+"), " ").trim()
        if (!PRIZNAKI.containsMatchIn(s)) return null
        return s.take(220)
    }

    // Возвращает true, если текст распознан как признак взыскания; уведомление — только о новом событии.
    fun izSoobshcheniya(c: Context, tekst: String, zagolovok: String, bank: String): Boolean {
        val s = razobrat(tekst, zagolovok) ?: return false
        val obrez = s.take(120)
        // With CONFLICT_IGNORE a row rejected by a table constraint isn't stored and the call
        // returns -1, so only a stored row leads to a notification.
        val uzhe = db(c).insertWithOnConflict("riski_sobytiya", null, ContentValues().apply {
            put("den", LocalDate.now().toString())
            put("tekst", s)
            put("istochnik", bank)
            put("klyuch", obrez) // защита от повтора того же взыскания
        }, SQLiteDatabase.CONFLICT_IGNORE)
        if (uzhe > 0) {
            // The id is 990_500 plus the text's hash masked to its low 12 bits, so it lies between
            // 990_500 and 994_595 and equal texts map to the same id.
            Uvedomleniya.prostoe(c,
                "⚠️ Взыскание: проверьте",
                s.take(160) + " — что делать: «Проекты и ИП → Долги и риски».",
                990_500 + (s.hashCode() and 0x0FFF))
            Izmeneniya.otmetit()
        }
        // true is returned for any recognised text, whether or not a new row was stored.
        return true
    }

    /**
     * Newest first by id; skolko caps the number of rows.
     */
    fun sobytiya(c: Context, skolko: Int = 20): List<Pair<LocalDate, String>> =
        db(c).rawQuery("SELECT den, tekst FROM riski_sobytiya ORDER BY id DESC LIMIT $skolko", null)
            .use { kursor ->
                generateSequence { if (kursor.moveToNext()) kursor else null }
                    .map { LocalDate.parse(it.getString(0)) to it.getString(1) }.toList()
            }

    // ===== напоминания =====
    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        // vse leaves closed records out, so they get no reminders.
        val spisok = vse(c)
        if (spisok.isEmpty()) return
        spisok.forEach { o ->
            // возражения на приказ: напоминание в последние 10 дней срока.
            vozrazheniyaDo(o)?.let { srok ->
                val ostalosDney = ChronoUnit.DAYS.between(seg, srok)
                // Example: a prikaz received on day X has srok X+10; on day X+1 ostalosDney is 9
                // and a reminder posts, on day X it is 10 and none does, after srok it is
                // negative.
                if (ostalosDney in 0L..9L) {
                    Uvedomleniya.prostoe(c,
                        "⚖️ ${o.imya}: возражения на приказ — ещё $ostalosDney дн.",
                        "До ${srok.dayOfMonth}.${"%02d".format(srok.monthValue)} мировой " +
                        "судья примет возражения без объяснения причин. Шаблон — в «Долги и риски».",
                        990_600 + o.id.toInt())
                }
            }
            // ЖКХ: 12-го числа — оплатить текущий месяц до 15-го.
            if (o.tip == "zhkh" && seg.dayOfMonth == 12) {
                // Every zhkh record posts this same text under the same id 990_700 on the 12th.
                Uvedomleniya.prostoe(c,
                    "🏠 ЖКХ: текущий месяц — до 15-го",
                    "Оплатите текущее, чтобы долг не рос; в назначении платежа указывайте месяц — " +
                    "иначе деньги уйдут в самые старые долги.", 990_700)
            }
        }
        // по понедельникам — проверка новых производств, если есть долги кроме частных.
        if (seg.dayOfWeek == DayOfWeek.MONDAY &&
            spisok.any { it.tip != "chastnyy" }) {
            // Posted once per call on a Monday, not once per record.
            Uvedomleniya.prostoe(c, "🔎 Проверка раз в неделю",
                "Загляните в Госуслуги → «Судебная задолженность» и fssp.gov.ru: нет ли новых " +
                "производств. 2 минуты — и без сюрпризов.", 990_800)
        }
    }

    // ===== шаблоны документов =====

    // пустое поле — прочерк для заполнения от руки.
    private fun p(s: String): String = s.ifBlank { "______________" }

    fun vozrazheniya(o: Obyazatelstvo, fio: String): String {
        val kem = p(fio)
        val vPolzu = p(o.imya)
        val forma = Summa.tekst(o.summa)
        // Day and month are zero-padded; with no receipt date a blank date form is printed
        // instead.
        val data = o.prikazPoluchen
            ?.let { "%02d.%02d.%d".format(it.dayOfMonth, it.monthValue, it.year) }
            ?: "«__»______20__ г."
        return "Мировому судье судебного участка № ___ ______________\n" +
            "от ${kem}, дата рождения ______, адрес: ______________, тел. ______\n" +
            "Дело № ______\n\n" +
            "ВОЗРАЖЕНИЯ\n" +
            "относительно исполнения судебного приказа\n\n" +
            "«__»______20__ г. вынесен судебный приказ № ______ о взыскании с меня в пользу " +
            "${vPolzu} суммы ${forma}.\nКопию судебного приказа я получил(а) ${data}.\n\n" +
            "С судебным приказом не согласен(на), возражаю относительно его исполнения.\n\n" +
            "На основании ст. 128, 129 ГПК РФ прошу отменить судебный приказ № ______.\n\n" +
            "Дата ________ Подпись ________"
    }

    /**
     * Blank fio and nomerIp fall back to underscores, and a dohodMes of zero or less prints a
     * blank amount instead of Summa.tekst.
     */
    fun sohraneniePm(o: Obyazatelstvo, fio: String, dohodMes: Long): String =
        "В ______________ ОСП ГУФССП России по ______________\n" +
        "Судебному приставу-исполнителю ______________\n" +
        "от должника ${p(fio)}, " +
        "гражданство: РФ, паспорт: серия ____ № ______, адрес: ______________, тел. ______\n" +
        "Исполнительное производство № ${p(o.nomerIp)}\n\n" +
        "ЗАЯВЛЕНИЕ\n" +
        "о сохранении заработной платы и иных доходов ежемесячно в размере прожиточного минимума\n\n" +
        "На основании части 5.1 статьи 69 Федерального закона от 02.10.2007 № 229-ФЗ " +
        "«Об исполнительном производстве» прошу сохранять мою\nзаработную плату и иные доходы " +
        "ежемесячно в размере прожиточного минимума трудоспособного населения в целом по " +
        "Российской Федерации\n(прожиточного минимума в субъекте РФ по месту моего жительства, " +
        "если он выше) при обращении взыскания на мои доходы.\n\n" +
        "Сведения о доходах: источник ______________, размер ежемесячно около " +
        "${if (dohodMes > 0) Summa.tekst(dohodMes) else "______ руб."}\n" +
        "(для ИП: доход от предпринимательской деятельности, подтверждается выпиской / книгой доходов).\n\n" +
        "Счёт, на котором прошу сохранять прожиточный минимум: номер ______________, " +
        "банк ______________, БИК ______.\n\n" +
        "Приложения: документы о доходе и его источниках.\nДата ________ Подпись ________"

}
