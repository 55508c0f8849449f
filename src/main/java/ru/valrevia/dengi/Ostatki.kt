package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Остатки по счетам: снимки остатка из push банка и Т-Бизнеса, расчётный
 * остаток по операциям после снимка и «можно сегодня» для экрана.
 */
object Ostatki {

    // Виды счетов: код → подпись.
    val VIDY = listOf(
        "debet" to "💳 Дебетовая",
        "kreditka" to "🟥 Кредитка",
        "nakop" to "🏦 Накопительный",
        "kopilka" to "🐷 Копилка",
        "nalichnye" to "💵 Наличные",
        "schet_ip" to "💼 Счёт ИП",
    )

    /**
     * Unknown kinds get a generic label.
     */
    fun podpisVida(vid: String): String =
        VIDY.firstOrNull { it.first == vid }?.second ?: "💳 Счёт"

    // Куда отнести операцию без номера карты: дебетовый счёт этого банка
    // с самым свежим остатком, иначе «bank:<банк>».
    fun kudaBezKarty(karty: List<Karta>, bank: String): String {
        // The length check keeps "bank:" pseudo-accounts out. An empty vid counts as debit.
        return karty
            .filter { it.bank == bank && it.nomer.length == 4
                    && it.vid in setOf("debet", "") }
            .maxByOrNull { it.ostatokKogda }
            ?.nomer ?: "bank:$bank"
    }

    // Двигает ли операция остаток этого счёта.
    fun dvigaet(o: Operaciya, k: Karta, karty: List<Karta>): Boolean =
        if (k.vid == "nalichnye") {
            // Снятие наличных из push/SMS или ручной/голосовой расход.
            val p = o.kategoriya == "Наличные" && o.istochnik in setOf("push", "sms")
            // Manual and voice expenses move only a cash account.
            val s = o.istochnik in setOf("ruchnoy", "golos") && !o.dohod
            p || s
        } else if (o.istochnik in setOf("push", "sms")) {
            // Only the last four digits are compared.
            if (o.karta.isNotEmpty()) o.karta.takeLast(4) == k.nomer
            else o.bank == k.bank && kudaBezKarty(karty, o.bank) == k.nomer
        } else false

    // Приход или расход; снятие наличных — приход на наличный счёт.
    private fun znak(o: Operaciya, k: Karta): Long =
        if (k.vid == "nalichnye" && o.kategoriya == "Наличные") o.summa
        else if (o.dohod) o.summa else -o.summa

    // Расчётный остаток: последний точный + всё, что случилось после.
    // null — если точной цифры ещё не было.
    fun raschet(k: Karta, ops: List<Operaciya>, karty: List<Karta>): Long? {
        val osn = k.ostatok ?: return null
        return osn + ops
            .filter { it.sozdano > k.ostatokKogda && dvigaet(it, k, karty) }
            .sumOf { znak(it, k) }
    }

    // Долг по кредитке: лимит минус расчётный остаток, не меньше нуля.
    // Без расчётного остатка долга нет.
    fun dolgKreditki(k: Karta, raschet: Long?): Long =
        if (k.vid != "kreditka" || k.lim <= 0 || raschet == null) 0L
        else (k.lim - raschet).coerceAtLeast(0)

    // Остаток из push банка. Счёт — по последним цифрам карты, без карты —
    // по kudaBezKarty. Новый счёт создаётся дебетовым, если в тексте нет «кредитн».
    fun izPusha(c: Context, r: Raspoznano, polnyy: String, sey: Long) {
        val osn = r.ostatok ?: return
        val karty = Karty.vse(c)
        // An empty card number gives an empty takeLast(4), which falls back to kudaBezKarty.
        val nomer = r.karta.takeLast(4).ifEmpty { kudaBezKarty(karty, r.bank) }
        val tek = karty.firstOrNull { it.nomer == nomer } ?: Karta(
            nomer = nomer,
            imya = if (nomer.startsWith("bank:")) "${r.bank} (счёт)"
                       else "${r.bank} *$nomer",
            bank = r.bank,
            vid = if (Regex("(?iu)кредитн").containsMatchIn(polnyy))
                "kreditka" else "debet",
        )
        // Тот же остаток меньше 15 минут назад — не пишем.
        if (tek.ostatok == osn && sey - tek.ostatokKogda < 15 * 60_000) return

        // Разница между присланным остатком и расчётным: прошлый push-остаток
        // (не старше ZHIVYOT_SVERKA) плюс операции после него и эта операция.
        var raznica = 0L
        // The comparison runs only against a previous push balance that is strictly older than
        // this one. Otherwise raznica stays 0.
        if (tek.ostatok != null && tek.ostatokIstochnik == "push"
            && sey > tek.ostatokKogda
            && sey - tek.ostatokKogda < ZHIVYOT_SVERKA) {
            // Operations created exactly at or after sey are excluded, because the current
            // operation is added separately from r.summa and must not be counted twice.
            val sdvig = Baza.poluchit(c).posle(tek.ostatokKogda)
                .filter { it.sozdano < sey && dvigaet(it, tek, karty) }
                .sumOf { znak(it, tek) }
            // Positive means the bank reports more than expected, negative less. Example: previous
            // push balance 10000, operations since then −500, this operation −300, bank reports
            // 9000: 9000 − (10000 − 500 − 300) = −200.
            raznica = osn - (tek.ostatok + sdvig + (if (r.dohod) r.summa else -r.summa))
        }
        // The bank is filled in only when the account has none.
        zapisat(c, tek.copy(bank = tek.bank.ifEmpty { r.bank }, ostatok = osn,
            ostatokKogda = sey, ostatokIstochnik = "push", raznica = raznica))
    }

    // Остаток счёта ИП из уведомления Т-Бизнеса.
    fun izTBiznesa(c: Context, nomer: String, balans: Long) {
        // An existing account keeps its name and wallet. Only the balance fields are replaced.
        // raznica is reset because there is no reconciliation.
        val uzhe = Karty.vse(c).firstOrNull { it.nomer == nomer }
        zapisat(c, (uzhe ?: Karta(
            nomer = nomer,
            imya = "Т-Бизнес …${nomer.takeLast(4)}",
            koshelek = "ip",
            bank = "Т-Бизнес",
            vid = "schet_ip",
            vItogo = false,
        )).copy(ostatok = balans, ostatokKogda = System.currentTimeMillis(),
            ostatokIstochnik = "tbiznes", raznica = 0))
    }

    // Снимок — в счёт и, если есть остаток, в журнал остатков.
    fun zapisat(c: Context, k: Karta) {
        Karty.zapisatSchet(c, k)
        val osn = k.ostatok
        if (osn != null) {
            Baza.poluchit(c).writableDatabase.insert("ostatki_zhurnal", null,
                ContentValues().apply {
                    put("nomer", k.nomer)
                    put("kogda", k.ostatokKogda)
                    put("summa", osn)
                    put("istochnik", k.ostatokIstochnik)
                    put("raznica", k.raznica)
                })
        }
        // Recomputed after every write, since the write may have created a cash account.
        obnovitFlagi(c)
    }

    // Наличные ведутся, если есть хоть один счёт вида «наличные».
    fun obnovitFlagi(c: Context) {
        Itogi.nalichnyeVedutsya = Karty.vse(c).any { it.vid == "nalichnye" }
    }

    // Один раз восстанавливает остатки счетов из сырого текста push/SMS
    // за последние 45 дней.
    fun vosstanovit(c: Context) {
        val p = c.getSharedPreferences("dengi_ostatki", Context.MODE_PRIVATE)
        if (p.getBoolean("vosstanovleno", false)) return
        Baza.poluchit(c).posle(System.currentTimeMillis() - 45L * 24 * 3600 * 1000)
            .filter { it.istochnik in setOf("push", "sms") && it.syroe.isNotEmpty() }
            .forEach { v ->
                val syroe = v.syroe.removePrefix("[свой перевод?] ").replace(Regex("^\\[[^]]*]\\s*"), "")
                val r = Banki.razobrat(syroe.substringBefore(" ║ "),
                    syroe.substringAfter(" ║ ", ""), v.bank) ?: return@forEach
                val osn = r.ostatok ?: return@forEach
                val karty = Karty.vse(c)
                // Card number order: parsed text, then the stored operation, then kudaBezKarty.
                val nomer = r.karta.takeLast(4).ifEmpty { v.karta.takeLast(4) }
                    .ifEmpty { kudaBezKarty(karty, v.bank) }
                val tek = karty.firstOrNull { it.nomer == nomer } ?: Karta(
                    nomer = nomer,
                    imya = if (nomer.startsWith("bank:")) "${v.bank} (счёт)"
                               else "${v.bank} *$nomer",
                    bank = v.bank,
                    vid = if (Regex("(?iu)кредитн").containsMatchIn(syroe))
                        "kreditka" else "debet")
                // Ручной остаток новее операции не перетираем.
                if (tek.ostatokIstochnik == "ruchnoy" && tek.ostatokKogda > v.sozdano) return@forEach
                // This writes directly to the account, so no journal row is added. The flags are
                // updated once, after the loop.
                Karty.zapisatSchet(c, tek.copy(bank = tek.bank.ifEmpty { v.bank },
                    ostatok = osn, ostatokKogda = v.sozdano,
                    ostatokIstochnik = "push", raznica = 0L))
            }
        // The flag is set only after the whole pass. An interrupted pass runs again next time.
        p.edit().putBoolean("vosstanovleno", true).apply()
        obnovitFlagi(c)
    }

    // Обязательные платежи в окне [seg, konec): кредиты — ближайший день
    // платежа, подписки — ближайшая дата списания.
    fun obyazatelnye(c: Context, seg: LocalDate, konec: LocalDate): List<Pair<String, Long>> {
        val vse = mutableListOf<Pair<String, Long>>()
        for (k in Kredity.vse(c, false)) {
            val den = Kredity.blizhayshiy(k.denPlatezha, seg)
            // Credits with a zero monthly payment are skipped.
            if (den != null && den.isBefore(konec) && k.platezhMes > 0)
                vse.add("🏦 ${k.imya} ${den.dayOfMonth}-го" to k.platezhMes)
        }
        // Ошибка при чтении подписок даёт пустой список подписок.
        val podpiski: List<Pair<String, Long>> = runCatching {
            Podpiski.vse(c).filter { poz ->
                poz.otmenena == null && !poz.skryta && poz.sleduyushchee != null &&
                    !poz.sleduyushchee.isBefore(seg) && poz.sleduyushchee.isBefore(konec)
            }
                 .map { poz -> val poz1 = poz.sleduyushchee
                "🔁 ${poz.imya} ${poz1!!.dayOfMonth}-го" to poz.summa
            }
        }.getOrDefault(emptyList())
        return vse + podpiski
    }

    // Сколько можно тратить в день до конца периода, за вычетом уже
    // потраченного сегодня.
    fun mozhno(svoi: Long, potrachenoSegodnya: Long, obyazatelnye: Long,
               kopit: Long, dney: Int): Long =
        (svoi + potrachenoSegodnya - obyazatelnye - kopit) / dney.coerceAtLeast(1) -
            potrachenoSegodnya

    // Всё, что нужно экрану, в одном.
    data class Kartina(val svoi: Long, val scheta: List<Pair<Karta, Long?>>,
                       val dolgKreditok: Long, val kredity: Long,
                       val obyazatelnye: List<Pair<String, Long>>, val ip: Long?,
                       val mozhno: Long, val dneyOstalos: Int,
                       val potrachenoSegodnya: Long,
                       val doDaty: LocalDate, val raznic: Int,
                       val doZarplaty: Boolean = false)

    // Картина для экрана. null — если нет ни одного счёта с остатком,
    // который идёт в итог (счёт ИП не считается).
    fun kartina(c: Context): Kartina? {
        vosstanovit(c)
        val karty = Karty.vse(c)
        val s = karty.filter { it.ostatok != null }
        if (s.none { it.vid != "schet_ip" && it.vItogo }) return null
        /**
         * Operations are loaded once from the earliest snapshot of all accounts. raschet then
         * keeps only those after each account's own snapshot.
         */
        val osn = Baza.poluchit(c).posle(s.minOf { it.ostatokKogda })
        val sRaschet = s.map { k -> k to raschet(k, osn, karty) }
        // В свои деньги идут счета из итога, кроме счетов ИП.
        val rasch = sRaschet
            .filter { (k, _) -> k.vid != "schet_ip" && k.koshelek != "ip" && k.vItogo }
        val dolgKr = rasch.sumOf { (k, r) -> dolgKreditki(k, r) }
        /**
         * Credit card balances are not added. Their debt is subtracted instead. Example: limit
         * 50000, calculated balance 42000, debt 8000.
         */
        val svoi = rasch.filter { it.first.vid != "kreditka" }
            .sumOf { (_, r) -> r ?: 0L } - dolgKr
        val segodnya = LocalDate.now()
        val okno = Byudzhet.period(segodnya, Nastroyki.dniZarplaty(c))
        /**
         * The window end is exclusive, and at least one day is kept, so the division in mozhno
         * never uses zero.
         */
        val dneyOstalos = segodnya.until(okno.konec, ChronoUnit.DAYS).toInt()
            .coerceAtLeast(1)
        val obyaz = obyazatelnye(c, segodnya, okno.konec)
        // Личные операции за сегодня: расходы минус возвраты и кешбэк.
        val segOps = Baza.poluchit(c).zaDni(segodnya, segodnya)
            .filter { Itogi.uchityvat(it, Itogi.Vzglyad.LICHNOE) }
        val potrDen = segOps.filter { !it.dohod }.sumOf { it.summa }
        val vozvrat = segOps
            .filter { it.dohod && it.kategoriya == KATEGORIYA_VOZVRAT }
            .sumOf { it.summa }
        /**
         * Refunds exceeding today's spending do not raise the daily allowance. mozhno adds today's
         * spending back and then subtracts it from the daily share. Example: svoi 30000, spent
         * 1000, mandatory 5000, saving 6000, 10 days: (30000 + 1000 − 5000 − 6000) / 10 − 1000 =
         * 1000.
         */
        val potrSegodnya = (potrDen - vozvrat).coerceAtLeast(0)
        val ipSumma = sRaschet.filter { (k, _) -> k.vid == "schet_ip" }
            .takeIf { it.isNotEmpty() }?.sumOf { it.second ?: 0L }
        return Kartina(
            svoi = svoi,
            scheta = sRaschet.sortedByDescending { it.second ?: 0L },
            dolgKreditok = dolgKr,
            kredity = Kredity.vse(c, false).sumOf { it.summa },
            obyazatelnye = obyaz,
            ip = ipSumma,
            mozhno = mozhno(svoi, potrSegodnya, obyaz.sumOf { it.second },
                Nastroyki.kopit(c), dneyOstalos),
            dneyOstalos = dneyOstalos,
            potrachenoSegodnya = potrSegodnya,
            doDaty = okno.konec,
            raznic = sRaschet.count { it.first.raznica != 0L },
            doZarplaty = Nastroyki.dniZarplaty(c).isNotEmpty())
    }

    // Как дошло до этой цифры — короткой строкой под счётом.
    fun otkuda(k: Karta): String {
        val kogda = Instant.ofEpochMilli(k.ostatokKogda).atZone(ZoneId.systemDefault())
        val data = kogda.format(
            if (kogda.toLocalDate() == LocalDate.now()) VREMYA else DATA)
        val otkuda = when (k.ostatokIstochnik) {
            "push" -> "по банку"
            "tbiznes" -> "Т-Бизнес"
            else -> "вручную"
        }
        return "$otkuda $data"
    }

    private val VREMYA = DateTimeFormatter.ofPattern("HH:mm")
    private val DATA = DateTimeFormatter.ofPattern("d.MM")
    // Сколько прошлый push-остаток годится для расчёта разницы: трое суток.
    private const val ZHIVYOT_SVERKA = 3L * 24 * 3600 * 1000
    private const val KATEGORIYA_VOZVRAT = "Возвраты и кешбэк"
}
