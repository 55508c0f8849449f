/*
 * Turns budget, subscription, fine, refund and business data into a short morning text and a JSON
 * list of payments due within a week. tekst collects one sentence per applicable fact and returns
 * an empty string when none apply; utrom relies on that to stay silent. platezhi wraps each data
 * source in its own runCatching, so one failing source leaves the others in the JSON.
 * platezhiDobavit and platezhiIp apply the same 0..7 day window and both divide amounts by 100
 * before output.
 */
package ru.valrevia.dengi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Утренний брифинг: текст «на сегодня» из бюджета, подписок, штрафов,
 * возвратов и дел ИП. Пустой — значит, сказать нечего.
 */
object Brifing {

    fun tekst(c: Context, seg: LocalDate = LocalDate.now()): String {
        val dni = Nastroyki.dniZarplaty(c)
        val period = Byudzhet.period(seg, dni)
        val raschet = Byudzhet.poschitat(
            Baza.poluchit(c).zaDni(period.nachalo, seg), seg, dni,
            Nastroyki.dohodPlan(c), Nastroyki.kopit(c))
        val fakty = mutableListOf<String>()

        // A null mozhno adds no budget sentence; a negative value gives advice instead of an
        // amount.
        raschet.mozhno?.let { m ->
            fakty += if (m >= 0)
                "Сегодня можно ${summaSlovami(m)}. До зарплаты ${dney(raschet.dneyOstalos)}."
            else
                "Сегодня лучше без трат: вчерашний перерасход разделится на оставшиеся дни."
        }
        Podpiski.vse(c).filter {
            // DAYS.between yields 0 for today and 1 for tomorrow, while past dates are negative,
            // so only subscriptions charged today or tomorrow are mentioned.
            it.otmenena == null && it.sleduyushchee != null &&
                (0L..1L).contains(ChronoUnit.DAYS.between(seg, it.sleduyushchee))
        }.forEach {
            val kogda = if (it.sleduyushchee == seg) "Сегодня" else "Завтра"
            fakty += "$kogda спишется ${it.imya} — ${summaSlovami(it.summa)}."
        }
        // The window is inclusive: skidkaDo three days from seg gives "скидка ещё 3 дн.", and five
        // days still qualifies.
        Shtrafy.vse(c).filter {
            it.skidkaDo != null &&
                (0L..5L).contains(ChronoUnit.DAYS.between(seg, it.skidkaDo))
        }.forEach {
            fakty += "${it.opisanie}: скидка ещё " +
                "${ChronoUnit.DAYS.between(seg, it.skidkaDo)} дн., оплатить " +
                "${summaSlovami(Shtrafy.soSkidkoy(it.summa))}."
        }
        // Only refunds at least 10 days old count, and take(1) mentions only the first of them in
        // list order.
        Najdeno.vozvraty(c)
            .filter { ChronoUnit.DAYS.between(it.den, seg) >= 10 }
            .take(1).forEach {
                fakty += "Возврат ${summaSlovami(it.summa)} от ${it.poluchatel} всё ещё не пришёл."
            }
        Biznes.brifing(c, seg)?.let { fakty += it }

        // The empty string is the "nothing to say" signal that utrom checks.
        if (fakty.isEmpty()) return ""
        return "Доброе утро. " + fakty.joinToString(" ")
    }

    // Сводка на неделю одним JSON: сколько можно потратить, дней до зарплаты
    // и список платежей ("p") с датой, названием, суммой в рублях и типом.
    fun platezhi(c: Context, seg: LocalDate = LocalDate.now()): JSONObject {
        val obj = JSONObject()
        val arr = JSONArray()
        // If this block throws, "mozhno" and "dney" are simply absent from the result.
        runCatching {
            val dni = Nastroyki.dniZarplaty(c)
            val plan = Byudzhet.poschitat(
                Baza.poluchit(c).zaDni(Byudzhet.period(seg, dni).nachalo, seg),
                seg, dni, Nastroyki.dohodPlan(c), Nastroyki.kopit(c))
            // Long division truncates, so 150099 becomes 1500.
            plan.mozhno?.let { obj.put("mozhno", it / 100) }
            obj.put("dney", plan.dneyOstalos)
        }
        runCatching {
            Podpiski.vse(c).filter { it.otmenena == null && !it.skryta }.forEach { p ->
                platezhiDobavit(seg, arr, p.sleduyushchee, p.imya, p.summa, "podpiska")
            }
        }
        runCatching {
            // Личные кредиты всегда, кредиты ИП — только если ведётся бизнес.
            val vsego = Kredity.vse(c, false) +
                (if (Prilozhenie.vedetBiznes(c)) Kredity.vse(c, true) else emptyList())
            vsego.forEach { k ->
                val kogda = Kredity.blizhayshiy(k.denPlatezha, seg)
                platezhiDobavit(seg, arr, kogda, k.imya, k.platezhMes, "kredit")
            }
        }
        // false here stops ИП credits from being listed twice, since the block above already adds
        // them when vedetBiznes is true.
        if (Prilozhenie.vedetBiznes(c)) platezhiIp(c, seg, arr, false)
        runCatching {
            Shtrafy.vse(c).filter { it.skidkaDo != null }.forEach { s ->
                platezhiDobavit(seg, arr, s.skidkaDo,
                    "Штраф со скидкой: ${s.opisanie}", Shtrafy.soSkidkoy(s.summa), "shtraf")
            }
        }
        return obj.put("p", arr)
    }

    private fun platezhiDobavit(seg: LocalDate, arr: JSONArray, den: LocalDate?,
                                chto: String, rub: Long, tip: String) {
        if (den == null) return
        val dney = ChronoUnit.DAYS.between(seg, den)
        // The window covers today plus seven days; a date eight days ahead or any past date is
        // dropped.
        if (dney !in 0L..7L) return
        arr.put(JSONObject().put("den", den.toString()).put("chto", chto)
            .put("rub", rub / 100).put("tip", tip))
    }

    /**
     * Налоговые сроки ИП на ближайшую неделю и, если [kredity] = true,
     * платежи по кредитам ИП.
     */
    fun platezhiIp(c: Context, seg: LocalDate, a: JSONArray, kredity: Boolean = true) {
        // Tax deadlines have no amount, so "rub" is always 0; the type text gets a capitalised
        // first letter.
        runCatching {
            if (Biznes.vkl(c)) {
                val rezhim = Biznes.rezhim(c)
                Biznes.sroki(rezhim, seg)
                    .filter { ChronoUnit.DAYS.between(seg, it.first) in 0L..7L }
                    .forEach { (den, tip) ->
                        a.put(JSONObject().put("den", den.toString())
                            .put("chto", tip.replaceFirstChar { it.uppercase() })
                            .put("rub", 0).put("tip", "nalog"))
                    }
            }
        }
        if (!kredity) return
        runCatching {
            Kredity.vse(c, true).forEach { d ->
                val kogda = Kredity.blizhayshiy(d.denPlatezha, seg)
                    ?.takeIf { ChronoUnit.DAYS.between(seg, it) in 0L..7L } ?: return@forEach
                a.put(JSONObject().put("den", kogda.toString()).put("chto", d.imya)
                    .put("rub", d.platezhMes / 100).put("tip", "kredit"))
            }
        }
    }

    fun utrom(c: Context) {
        val text = tekst(c)
        if (text.isEmpty()) return
        Uvedomleniya.prostoe(c, "\u2600\uFE0F Деньги на сегодня", text, 990100)
        // Speech happens only after the notification has been posted, and only when mozhnoVslukh
        // allows it.
        if (Vopros.mozhnoVslukh(c)) Rech.skazat(c, text)
    }
}
