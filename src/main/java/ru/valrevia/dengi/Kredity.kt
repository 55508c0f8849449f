package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate
import kotlin.math.min

/** Кредиты: ячейка [Obyazatelstvo] с тип "kredit_fl" (физ. лицо) / "kredit_ip" (ИП),
 *  плюс напоминание о дне платежа. Платёж не списывается сам — только уведомление. */
object Kredity {

    /** Сколько дней вперёд напоминать. */
    const val ZA_DNEY = 1

    /** Кредиты ФЛ или ИП (по флагу режима «Бизнес/ИП»). */
    fun vse(c: Context, ip: Boolean): List<Obyazatelstvo> {
        val tip = if (ip) "kredit_ip" else "kredit_fl"
        return Riski.vse(c).filter { it.tip == tip }
    }

    /** Всего платежей в месяц. */
    fun vMesyac(l: List<Obyazatelstvo>): Long = l.sumOf { it.platezhMes }

    /** День месяца [den] в месяце даты [di], «прилипая» к концу месяца (31-е в феврале → 28/29). */
    private fun clampDay(den: Int, di: LocalDate): LocalDate {
        val d = min(den, di.lengthOfMonth())
        return di.withDayOfMonth(d)
    }

    /** Ближайшая дата платежа с [den]-го числа на дату [seg] или позже. null — если den вне 1..31.
     *  Если в этом месяце платёж уже прошёл — берём следующий месяц.
     *  min(den,длина месяца): 20-го → 20-го; 31-го в феврале → 28-го. */
    fun blizhayshiy(den: Int, seg: LocalDate): LocalDate? {
        if (den !in 1..31) return null
        // Clamp on the first of this month, then move to next month only if that date is before
        // seg. Example: den=3, seg on the 5th of a month gives the 3rd of the next month.
        val v = clampDay(den, seg.withDayOfMonth(1))
        // Today counts as a payment day, because only a strictly earlier date moves to next month.
        return if (!v.isBefore(seg)) v else clampDay(den, seg.withDayOfMonth(1).plusMonths(1))
    }

    /** Уведомление, если до платежа по кредиту осталось [ZA_DNEY] дн. НИЧЕГО не списывает — только напоминает.
     *  В режиме «Бизнес» — кредиты ИП, иначе — ФЛ. */
    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        for (k in vse(c, Prilozhenie.etoBiznes(c))) {
            val plat = blizhayshiy(k.denPlatezha, seg) ?: continue
            // Only an exact match fires, so each payment is announced on a single day, ZA_DNEY
            // before it.
            if (plat == seg.plusDays(ZA_DNEY.toLong())) {
                Uvedomleniya.prostoe(c, "🏦 Завтра платёж по кредиту",
                    "«${k.imya}»: ${Summa.tekst(k.platezhMes)}", 970000 + k.id.toInt())
            }
        }
    }
}
