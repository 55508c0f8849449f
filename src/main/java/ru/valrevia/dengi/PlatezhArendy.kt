package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate
import kotlin.math.abs

/**
 * Раскладывает платёж аренды на части:
 *   — сумма аренды;
 *   — залог;
 *   — комиссии банка (остаток).
 * Условие: проект типа smeny, сумма совпадает с настройкой plat_summa (±100),
 * операция — расход без проекта, текст содержит одно из слов (plat_soderzhit), если они заданы.
 *
 * Поиск по прошлым платежам берёт операции за последние полгода до сегодня.
 */
object PlatezhArendy {

    fun podhodit(p: Proekt, o: Operaciya): Boolean {
        val platSumma = p.chislo("plat_summa", 0)
        if (platSumma <= 0 || o.dohod || o.proekt.isNotEmpty()) return false
        val soderzhit = p.nastroyki.optString("plat_soderzhit").lowercase()
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // The tolerance is inclusive: a difference of exactly 100 still matches.
        if (abs(o.summa - platSumma) > 100) return false
        if (soderzhit.isEmpty()) return true // без слов-ключей — по сумме достаточно
        val tekst = (o.opisanie + " " + o.syroe).lowercase()
        // Keywords match as case-insensitive substrings of the description or raw text.
        return soderzhit.any { tekst.contains(it) }
    }

    fun razlozhit(c: Context, ref: Operaciya): Boolean {
        // Only the first matching smeny project is used. Once split, the payment carries that
        // project, so podhodit rejects it on later runs.
        val p = Proekty.vse(c).firstOrNull { it.tip == "smeny" && podhodit(it, ref) } ?: return false
        val baza = Baza.poluchit(c)
        // If "arenda" is unset, zero or larger than the payment, the whole payment counts as rent.
        // Example: 30000 with arenda 25000 and plat_zalog 3000 leaves 2000 as bank fees.
        val arenda = p.chislo("arenda", 0).takeIf { it in 1..ref.summa } ?: ref.summa
        // The deposit is capped at what remains after rent, so the fees never go negative from an
        // oversized deposit.
        val zalog = p.chislo("plat_zalog", 0).coerceAtMost(ref.summa - arenda)
        val komissii = ref.summa - arenda - zalog

        // Основной платёж становится арендой; исходная сумма сохраняется меткой |orig:N|.
        baza.izmenit(ref.copy(summa = arenda, kategoriya = "Аренда авто",
            syroe = ref.syroe + "|orig:${ref.summa}|",
            koshelek = p.koshelek, proekt = p.uid))

        // Залог — отдельная операция проекта.
        if (zalog > 0) {
            baza.dobavit(Operaciya(dohod = false, summa = zalog, den = ref.den,
                kategoriya = "Залог (вернётся)",
                opisanie = "Залог (из платежа ${Summa.tekst(ref.summa)})",
                koshelek = p.koshelek,
                proekt = p.uid, istochnik = "razlozheno", syroe = "|iz:${ref.uid}|"))
        }
        // Остаток — комиссии банка, отдельный расход проекта.
        if (komissii > 0) {
            baza.dobavit(Operaciya(dohod = false, summa = komissii, den = ref.den,
                kategoriya = "Комиссии банка",
                opisanie = "Комиссия за оплату аренды",
                koshelek = p.koshelek,
                proekt = p.uid, istochnik = "razlozheno", syroe = "|iz:${ref.uid}|"))
        }

        // Убираем авто-начисления проекта за этот день
        baza.zaDni(ref.den, ref.den).filter { it.proekt == p.uid && it.istochnik == "avto" }
            .forEach { baza.udalit(it.id) }

        Izmeneniya.otmetit()
        return true
    }

    /** Разложить все прошлые платежи аренды. Возвращает количество. */
    fun proshlye(c: Context): Int {
        val baza = Baza.poluchit(c)
        val ot = LocalDate.now().minusMonths(6)
        val kandidaty = baza.zaDniKromeSkrytyh(ot, LocalDate.now())
        if (kandidaty.isEmpty()) return 0
        var n = 0
        for (o in kandidaty) if (razlozhit(c, o)) n++
        return n
    }
}
