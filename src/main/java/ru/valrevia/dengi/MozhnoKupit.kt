package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate

/** Мини-помощник «могу/стоит _ купить»: собираем из расчёта и вычленённой суммы. */
object MozhnoKupit {

    private val VOPROS = Regex(
        """^(а\s+)?(могу|можно|стоит|хватит)\s+(ли\s+)?(я\s+|мне\s+)?(купить|потратить|взять|позволить|заказать|на)"""
    )

    /** Ответ или null, если фраза не из этой семьи. seg — «сегодня» (для дней до зарплаты). */
    fun otvet(tekst: String, r: Raschet, kopilki: List<Kopilka>, seg: LocalDate): String? {
        val s = Chisla.dengi(Chisla.vCifry(tekst.lowercase().replace('ё', 'е').replace("?", " ")))
        if (!VOPROS.containsMatchIn(s)) return null
        // Takes the largest digit run as rubles and multiplies by 100 to get kopecks, so "500 или
        // 1200" gives 120000. With no digits there is no answer.
        val suma = Regex("(\\d+)").findAll(s).map { it.value.toLong() }.maxOrNull()?.times(100) ?: return null

        // Item name: strips the question prefix, numbers, ruble words, "за", "на" and "себе". If
        // nothing is left, it falls back to "это".
        val slovo = s.replace(VOPROS, "")
            .replace(Regex("\\d+|рубл\\S*|за\\s|на\\s|себе"), " ")
            .replace(Regex("\\s+"), " ").trim().ifEmpty { "это" }
        val m = r.mozhno
        val ost = r.ostatok
        if (m == null || ost == null) return "Пока не знаю ваш доход до зарплаты. Скажите «зарплата пришла …» или укажите доход во вкладке «Ещё»."
        val posleEgo = ost - suma
        // With zero or fewer days left, the whole remainder counts as one day's share.
        val dnevnoPosle = if (r.dneyOstalos > 0) posleEgo / r.dneyOstalos else posleEgo
        val sb = StringBuilder()
        if (suma <= m) {
            sb.append("Да, «$slovo» укладывается в сегодняшнее «можно».")
        } else if (posleEgo >= 0) {
            sb.append("Можно, но до зарплаты останется ${summaSlovami(posleEgo)} — по ${summaSlovami(dnevnoPosle)} в день.")
        } else {
            sb.append("До зарплаты не хватит ${summaSlovami(-posleEgo)}. Лучше подождать или взять из копилки.")
        }
        val korot = kopilki.filter { it.cel > it.nakopleno }.mapNotNull { k -> Kopilki.vMesyac(k, seg)?.takeIf { it > 0 }?.let { k to it } }.firstOrNull()
        if (korot != null) {
            val (k, mes) = korot
            // Converts the purchase into days of that jar's contributions: suma 300000 and mes
            // 600000 give 15 days, shown as "2 нед.".
            val dn = 30 * suma / mes
            if (suma > m && dn >= 3) sb.append(" Копилка «${k.imya}» отстанет примерно на ${if (dn >= 14) "${dn / 7} нед." else "$dn дн."}")
        }
        // 300_000 kopecks is 3000 rubles.
        if (suma > m && suma >= 300_000) sb.append(" Крупная покупка — отложить на сутки? Скажите «хотелка на паузу».")
        return sb.toString()
    }

    // Фасад окружения.
    fun otvet(c: Context, tekst: String): String? {
        val seg = LocalDate.now()
        val dni = Nastroyki.dniZarplaty(c)
        val per = Byudzhet.period(seg, dni)
        return otvet(
            tekst,
            Byudzhet.poschitat(
                Baza.poluchit(c).zaDni(per.nachalo, seg), seg, dni,
                Nastroyki.dohodPlan(c), Nastroyki.kopit(c)
            ),
            Kopilki.vse(c), seg
        )
    }
}
