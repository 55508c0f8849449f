package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

/** Проекты: отдельные направления учёта (квартиры, смены, автоматы…) со своими
 *  точками, операциями, итогами и окупаемостью. */
object Proekty {

    // Особые статьи расхода: они не считаются обычными затратами проекта.
    const val IZ_ZALOGA = "Списано из залога"
    const val VLOZHENIE = "Вложения в проект"
    const val ZALOG = "Залог (вернётся)"

    /** Стандартные типы проектов: ключ и подпись с эмодзи. */
    val TIPY = listOf(
        "kvartira" to "🏠 Аренда квартир",
        "smeny" to "🚕 Смены (такси)",
        "zakazy" to "🔧 Заказы (мастер)",
        "avtomaty" to "☕ Автоматы / точки",
        "passiv" to "📈 Пассивный доход",
        "drugoe" to "📦 Другое",
    )

    /** Эти поступления не входят в доход проекта. */
    private val NE_DOHOD = setOf("Залог гостя")
    /** Эти списания не входят в расход проекта. */
    private val NE_RASHOD = setOf("Возврат залога")

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    fun vse(c: Context, sZakrytymi: Boolean = false): List<Proekt> {
        val out = mutableListOf<Proekt>()
        // Settings that are missing or fail to parse become an empty JSON object, so one bad row
        // does not break the list.
        db(c).rawQuery("SELECT uid, imya, emoji, tip, roditel, koshelek, nastroyki, zakryt FROM proekty" +
            (if (sZakrytymi) "" else " WHERE zakryt = 0") + " ORDER BY sozdan", null).use { cu ->
            while (cu.moveToNext()) out += Proekt(
                cu.getString(0), cu.getString(1), cu.getString(2), cu.getString(3),
                cu.getString(4), cu.getString(5),
                runCatching { JSONObject(cu.getString(6)) }.getOrDefault(JSONObject()),
                cu.getInt(7) == 1,
            )
        }
        return out
    }

    fun odin(c: Context, uid: String) = vse(c, sZakrytymi = true).firstOrNull { it.uid == uid }

    fun sozdat(c: Context, imya: String, tip: String, koshelek: String,
               roditel: String = "", nastroyki: JSONObject = umolchaniya(tip)): String {
        val uid = Baza.novyyUid()
        db(c).insert("proekty", null, ContentValues().apply {
            put("uid", uid); put("imya", imya.trim())
            // The emoji is the first two UTF-16 chars of the label. This covers a surrogate-pair
            // emoji such as 🏠, or a one-char emoji such as ☕ plus its space, which trim removes.
            // An unknown type gets 📦.
            put("emoji", TIPY.firstOrNull { it.first == tip }?.second?.take(2)?.trim() ?: "📦")
            put("tip", tip); put("roditel", roditel); put("koshelek", koshelek)
            put("nastroyki", nastroyki.toString())
            // An ISO date sorts correctly as text, and vse relies on that for ORDER BY sozdan.
            // Projects created on the same day have no fixed order.
            put("sozdan", java.time.LocalDate.now().toString())
        })
        Izmeneniya.otmetit()
        return uid
    }

    /** Стандартные статьи расхода под тип проекта. */
    fun kategoriiRashoda(tip: String): List<String> = when (tip) {
        "kvartira" -> listOf("Аренда собственнику", "Дом и ЖКХ", "Связь и интернет",
            "Сырьё и материалы", "Ремонт и обслуживание", "Возврат залога",
            "Комиссии банка", VLOZHENIE)
        "smeny" -> listOf("Аренда авто", "Авто", "Ремонт и обслуживание",
            "Комиссии банка", "Налоги и сборы", "Залог (вернётся)", "Списано из залога", VLOZHENIE)
        "avtomaty" -> listOf("Сырьё и материалы", "Ремонт и обслуживание",
            "Аренда места", "Дом и ЖКХ", "Комиссии банка", VLOZHENIE)
        else -> listOf("Сырьё и материалы", "Транспорт", "Ремонт и обслуживание", "Комиссии банка", VLOZHENIE)
    }

    /** Основная статья дохода под тип проекта. */
    fun kategoriyaDohoda(tip: String) = when (tip) {
        "kvartira" -> "Аренда квартиры"
        "smeny" -> "Подработка"
        "zakazy" -> "Подработка"
        else -> "Продажи"
    }

    /** Статьи дохода под тип: у квартир их несколько, у остальных — одна основная. */
    fun kategoriiDohoda(tip: String): List<String> {
        if (tip == "kvartira")
            return listOf("Аренда квартиры", "Залог гостя", "Штраф с гостя", "Коммуналка от жильца")
        return listOf(kategoriyaDohoda(tip))
    }

    /** Сколько стаканов продано — читает «N стакан…» из описания доходных операций. */
    fun stakanovV(ops: List<Operaciya>): Long =
        ops.filter { it.dohod }.sumOf {
            // Only the first «N стакан» in each description is counted. A description without one
            // adds 0.
            Regex("(\\d+)\\s*стакан").find(it.opisanie)?.groupValues?.get(1)?.toLong() ?: 0L
        }

    /** Записи проекта вместе с записями его точек, новые сверху. */
    fun zapisi(c: Context, p: Proekt, ot: LocalDate, doVkl: LocalDate): List<Operaciya> {
        // vse without closed projects is used here, so records of closed points are left out.
        val uidy = setOf(p.uid) + vse(c).filter { it.roditel == p.uid }.map { it.uid }
        return Baza.poluchit(c).vseZaDni(ot, doVkl).filter { it.proekt in uidy }
            .sortedWith(compareByDescending<Operaciya> { it.den }.thenByDescending { it.sozdano })
    }

    fun zapisatKoshelek(c: Context, uid: String, k: String) {
        db(c).execSQL("UPDATE proekty SET koshelek = ? WHERE uid = ?", arrayOf(k, uid))
        // Операции проекта переходят в новый кошелёк и помечаются к отправке.
        db(c).execSQL("UPDATE operacii SET koshelek = ?, izmeneno = ?, otpravleno = 0 WHERE proekt = ?",
            arrayOf(k, System.currentTimeMillis(), uid))
        Izmeneniya.otmetit()
        Peredacha.proektyVDengi(c)
    }

    /** Запись дохода или расхода проекта (окно записи): операция в кошелёк проекта,
     *  стаканы — в описание, заправка — ещё и в таблицу zapravki. Возвращает id операции. */
    fun zapisat(c: Context, p: Proekt, dohod: Boolean, kategoriya: String, summa: Long,
                opisanie: String, den: LocalDate, dop: JSONObject): Long {
        val stakany = dop.optString("stakany").trim()
        val tekst = listOf(
            if (stakany.isNotEmpty()) "$stakany стаканов" else "",
            opisanie.trim(),
        ).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { kategoriya }
        val uid = Baza.novyyUid()
        val id = Baza.poluchit(c).dobavit(Operaciya(
            summa = summa, dohod = dohod, kategoriya = kategoriya, opisanie = tekst, den = den,
            syroe = if (dop.length() > 0) dop.toString() else "", uid = uid,
            koshelek = p.koshelek.ifEmpty { "lichnoe" }, proekt = p.uid,
        ))
        if (dop.has("litry")) {
            val litry = dop.optDouble("litry", 0.0)
            Zapravki.dobavit(c, Zapravka(0, p.uid, den, dop.optInt("km", 0),
                dop.optString("toplivo"), litry,
                dop.optLong("cena_l", if (litry > 0) Math.round(summa / litry) else 0L), summa), uid)
        }
        Izmeneniya.otmetit()
        return id
    }

    fun zapisatNastroyki(c: Context, uid: String, n: JSONObject) {
        db(c).execSQL("UPDATE proekty SET nastroyki = ? WHERE uid = ?", arrayOf(n.toString(), uid))
        Izmeneniya.otmetit()
    }

    fun udalit(c: Context, uid: String) {
        // Closed points are included so they are deleted too. Only direct children are found.
        val uidyProektov = listOf(uid) + vse(c, true).filter { it.roditel == uid }.map { it.uid }
        val d = db(c)
        // Операции остаются, но отвязываются от проекта и помечаются к отправке.
        uidyProektov.forEach { uidProekta ->
            d.execSQL("UPDATE operacii SET proekt = '', izmeneno = ?, otpravleno = 0 WHERE proekt = ?",
                arrayOf<Any>(System.currentTimeMillis(), uidProekta))
            d.delete("napominaniya", "proekt = ?", arrayOf(uidProekta))
            d.delete("zapravki", "proekt = ?", arrayOf(uidProekta))
            d.delete("smeny", "proekt = ?", arrayOf(uidProekta))
            Arenda.dokumenty(c, uidProekta).forEach { Arenda.udalitDokument(c, it) }
            d.delete("proekty", "uid = ?", arrayOf(uidProekta))
        }
        Budilniki.vse(c)
        Izmeneniya.otmetit()
    }

    fun zakryt(c: Context, uid: String) {   // в архив, данные целы
        // The project and its direct points are archived in one statement.
        db(c).execSQL("UPDATE proekty SET zakryt = 1 WHERE uid = ? OR roditel = ?", arrayOf(uid, uid))
        Izmeneniya.otmetit()
    }

    /** Типовые настройки под тип проекта. */
    fun umolchaniya(tip: String): JSONObject = JSONObject().apply {
        if (tip == "smeny") {
            put("arenda", 200000)
            put("zalog_den", 50000)
            put("zalog_max", 2000000)
            put("komissiya", 0)
            put("cel_nedeli", 1500000)
        }
        if (tip == "avtomaty") {
            put("cena_stakana", 6500)      // цена одного стакана, коп.
        }
    }

    /** Итог по операциям: доход, расход, вложения и остаток залога
     *  (внесённый залог минус списанное из него). */
    fun itog(ops: List<Operaciya>): ItogProekta {
        val dohod = ops.filter { it.dohod && it.kategoriya !in NE_DOHOD }.sumOf { it.summa }
        val rashod = ops.filter {
            !it.dohod && it.kategoriya != VLOZHENIE && it.kategoriya != ZALOG && it.kategoriya !in NE_RASHOD
        }.sumOf { it.summa }
        val vlozheno = ops.filter { !it.dohod && it.kategoriya == VLOZHENIE }.sumOf { it.summa }
        // Deposit balance is what was paid in minus what was written off. Example: 20000 paid and
        // 5000 written off leaves 15000.
        val zalog = ops.filter { !it.dohod && it.kategoriya == ZALOG }.sumOf { it.summa }
        val spisano = ops.filter { !it.dohod && it.kategoriya == IZ_ZALOGA }.sumOf { it.summa }
        return ItogProekta(dohod, rashod, vlozheno, zalog - spisano)
    }

    /** Окупаемость: месяц, в котором накопленный итог догнал вложения, или
     *  (если ещё не догнал) сколько месяцев осталось по среднему за последние три. */
    fun okupaemost(vlozheno: Long, poMesyacam: Map<YearMonth, Long>): Pair<YearMonth?, Double?> {
        // With nothing invested there is nothing to pay back, so no month is returned and zero
        // months remain.
        if (vlozheno <= 0L) return null to 0.0
        var nakopleno = 0L
        // Months are summed in date order, so the first month where the running net reaches the
        // investment is the payback month. A loss month lowers the running sum.
        for ((mes, summa) in poMesyacam.toSortedMap()) {
            nakopleno += summa
            if (nakopleno >= vlozheno) return mes to 0.0
        }
        // Only the last three months that have entries are averaged, and losses count too.
        // Example: invested 100000, accumulated 40000, last three months 10000, 20000 and 30000
        // give an average of 20000, so 3.0 months remain. An average at or below zero gives null:
        // at this pace it never pays off.
        val poslednie = poMesyacam.toSortedMap().values.toList().takeLast(3)
        val sredniy = if (poslednie.isEmpty()) 0.0 else poslednie.average()
        return null to (if (sredniy <= 0.0) null else (vlozheno - nakopleno) / sredniy)
    }

    /** Делит общую сумму пропорционально доходам; при нулевых доходах — поровну.
     *  Остаток от округления получает самый доходный. */
    fun raspredelit(obshchiy: Long, dohody: Map<String, Long>): Map<String, Long> {
        // With no recipients the amount is not split, and the caller gets an empty map.
        if (dohody.isEmpty()) return emptyMap()
        val itogV = dohody.values.sum()
        val out = mutableMapOf<String, Long>()
        // Integer division rounds each share down. Example: 100 split over three equal incomes
        // gives 33 each, and the leftover 1 goes to the top earner. When there are ties, maxBy
        // takes the first one in map order.
        if (itogV > 0) dohody.forEach { (k, v) -> out[k] = v * obshchiy / itogV }
        else dohody.keys.forEach { out[it] = obshchiy / dohody.size }
        // остаток от округления — лучшей кассе, чтобы сумма сошлась до копейки
        val ostat = obshchiy - out.values.sum()
        val berem = dohody.maxBy { it.value }.key
        return out.mapValues { (k, v) -> if (k == berem) v + ostat else v }
    }

    /** Отчёт по проекту: общий итог, итоги точек, итог по месяцам и окупаемость. */
    fun otchet(c: Context, p: Proekt,
               ot: LocalDate = LocalDate.of(2000, 1, 1),
               doVkl: LocalDate = LocalDate.now()): Otchet {
        // Брони участков (кроме долгосрочных), без повторов по id.
        fun broniIz(tochkiP: Map<String, List<Bron>>, uchastki: List<Proekt>): List<Bron> =
            uchastki.filter { it.nastroyki.optString("rezhim") != "dolgosrok" }
                .flatMap { tochkiP[it.uid].orEmpty() }
                .distinctBy { it.id }

        // Доход по броням участков за период.
        fun brn(broni: List<Bron>, tochkiP: Map<String, List<Bron>>, uchastki: List<Proekt>,
                s: LocalDate, po: LocalDate): Long {
            if (broni.isEmpty()) return 0L
            return Arenda.poMesyacam(broniIz(tochkiP, uchastki), s, po).values.sumOf { it.first }
        }

        // Комиссии по броням участков за период.
        fun kom(broni: List<Bron>, tochkiP: Map<String, List<Bron>>, uchastki: List<Proekt>,
                s: LocalDate, po: LocalDate): Long {
            if (broni.isEmpty()) return 0L
            return Arenda.poMesyacam(broniIz(tochkiP, uchastki), s, po).values.sumOf { it.second }
        }

        val operacii = Baza.poluchit(c).vseZaDni(ot, doVkl)
        val pod = vse(c).filter { it.roditel == p.uid }
        val broni = if (p.tip == "kvartira") Arenda.vse(c) else emptyList()
        // Операции, на которые ссылаются брони как на оплату.
        val oplacheno = broni.flatMap { it.oplataUid.split(',') }.filter { it.isNotEmpty() }.toSet()
        val tochkiP = if (broni.isEmpty()) emptyMap<String, List<Bron>>()
            else (pod + p).associate { it.uid to Arenda.broniTochki(broni, it) }
        // Участки, доход которых считается по броням; залог, штрафы и коммуналка
        // у них остаются операциями.
        val uidyPoBronyam = (pod + p)
            .filter { it.nastroyki.optString("rezhim") != "dolgosrok" && tochkiP[it.uid].orEmpty().isNotEmpty() }
            .map { it.uid }.toSet()
        val ostayutsyaOperaciyami = setOf("Залог гостя", "Штраф с гостя", "Коммуналка от жильца")
        // Expenses always stay. For points whose income comes from bookings, only deposit, fine
        // and utility income stays as operations.
        val vseOps = operacii.filter { it.uid !in oplacheno &&
            (!it.dohod || it.proekt !in uidyPoBronyam || it.kategoriya in ostayutsyaOperaciyami) }
        // Брони считаем не дальше сегодняшнего дня.
        val stop = LocalDate.now().let { if (doVkl.isBefore(it)) doVkl else it }
        val ops = vseOps.filter { it.proekt == p.uid }
        val opsTochek = pod.associateWith { t -> vseOps.filter { it.proekt == t.uid } }
        val dohodTochek = pod.associate { t ->
            t.uid to (itog(opsTochek[t].orEmpty()).dohod + brn(broni, tochkiP, listOf(t), ot, stop))
        }
        // Общий расход проекта делим между точками по их доходу.
        val doliObshih = raspredelit(itog(ops).rashod, dohodTochek)
        val tochki = opsTochek.map { (t, tOps) ->
            val i = itog(tOps)
            // A point's income is its operations plus its bookings. Its expense adds its share of
            // the common expense and its booking commissions.
            t to i.copy(dohod = dohodTochek[t.uid] ?: i.dohod,
                rashod = i.rashod + (doliObshih[t.uid] ?: 0L) + kom(broni, tochkiP, listOf(t), ot, stop))
        }
        val vseZapisi = ops + opsTochek.values.flatten()
        // The project's own bookings count only when it is itself a point.
        val sBronyami = pod + (if (p.roditel.isNotEmpty()) listOf(p) else emptyList())
        val poMesyacam = vseZapisi.groupBy { YearMonth.from(it.den) }
            .mapValues { itog(it.value).chistymi }.toMutableMap()
        if (broni.isNotEmpty()) {
            for ((mes, para) in Arenda.poMesyacam(broniIz(tochkiP, sBronyami), ot, stop)) {
                // For each month, booking income minus commissions is added to that month's net.
                poMesyacam[mes] = (poMesyacam[mes] ?: 0L) + para.first - para.second
            }
        }
        val vsegoItog = itog(vseZapisi)
        val itogo = vsegoItog.copy(
            dohod = vsegoItog.dohod + brn(broni, tochkiP, sBronyami, ot, stop),
            rashod = vsegoItog.rashod + kom(broni, tochkiP, sBronyami, ot, stop))
        return Otchet(p, itogo, tochki, poMesyacam, okupaemost(itogo.vlozheno, poMesyacam))
    }

    data class Otchet(val p: Proekt, val itog: ItogProekta,
                      val tochki: List<Pair<Proekt, ItogProekta>>,
                      val poMesyacam: Map<YearMonth, Long>,
                      val okup: Pair<YearMonth?, Double?>)

    /** Основа слова: нижний регистр, «ё»→«е», первые 5 букв. */
    private fun osnova(s: String): String =
        s.lowercase().replace('ё', 'е').take(5)

    /** Проект по тексту: сначала среди точек (есть родитель), затем среди
     *  корневых проектов; закрытые пропускаются. */
    fun uznat(tekst: String, proekty: List<Proekt>): Proekt? {
        val t = tekst.lowercase().replace('ё', 'е')
        /**
         * Words shorter than three letters are ignored.
         */
        val slova = t.split(Regex("[\\s,.!?«»]+")).filter { it.length >= 3 }
        // Каждое слово имени (от 3 букв) должно найтись в тексте по общей основе.
        fun podhodit(p: Proekt): Boolean {
            val s = p.imya.lowercase().replace('ё', 'е')
            val sp = s.split(Regex("\\s+")).filter { it.length >= 3 }
            // A name with no word of three letters or more never matches.
            if (sp.isEmpty()) return false
            // Example: the name word «Ленина» and the text word «ленину» share the stem «ленин».
            return sp.all { w -> slova.any { it.startsWith(osnova(w)) || osnova(it) == osnova(w) } }
        }
        /**
         * A point is preferred over a root project. Within each group the first match in list
         * order wins.
         */
        proekty.firstOrNull { it.roditel.isNotEmpty() && !it.zakryt && podhodit(it) }
            ?.let { return it }
        return proekty.firstOrNull { it.roditel.isEmpty() && !it.zakryt && podhodit(it) }
    }

    /** Сумма продажи стаканов: «5 стаканов» → 5 × цена по умолчанию,
     *  «5 стаканов по 65» → 5 × 6500. Нет числа стаканов → null. */
    fun stakany(tekst: String, cenaUmolch: Long): Long? {
        var cena = cenaUmolch; val t = Chisla.vCifry(tekst.lowercase().replace('ё', 'е'))
        // The count must be digits directly followed by one of these stems. Otherwise the result
        // is null.
        val m = Regex("(\\d+)\\s*(стакан|чаш|порц|кружк|продаж)").find(t) ?: return null
        val n = m.groupValues[1].toLong()
        // The price after «по» is in rubles, and multiplying by 100 turns it into kopecks. Only
        // whole numbers are read.
        Regex("по\\s*(\\d+)").find(t)?.let { cena = it.groupValues[1].toLong() * 100L }
        return n * cena
    }
}
