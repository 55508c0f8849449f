package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Итог года: подборка из записей за год. Считается по сумме, дню, категории и описанию записей.
 */
object ItogGoda {

    data class Itog(
        val god: Int,
        /** Потрачено за год (расходы, кроме «Взял себе из ИП» и «Вложил в ИП»). */
        val potracheno: Long,
        /** Заработано за год (доходы, кроме «Доход от ИП»). */
        val zarabotano: Long,
        /** Всего записей. */
        val zapisey: Int,
        /** В скольких различных днях стояли записи — «дней с учётом». */
        val dneySZapisyami: Int,
        /** Топ-3 категорий года (по потраченному). */
        val top: List<Pair<String, Long>>,
        /** Самое частое описание расхода за год (повтор ≥ 3) — «любимое». */
        val lyubimyy: Pair<String, Int>?,
        /** Самый крупный расход года. */
        val krupnaya: Operaciya?,
        /** Месяц, где потрачено меньше всего (месяцы с ≥ 10 записей) — «самый экономный». */
        val ekonomnyyMesyac: YearMonth?,
        /** Найдено «Деньгами» за 12 месяцев. */
        val najdeno: Long
    )

    /** Чистый расчёт без Android. Берёт только записи выбранного года со статусом «ok». */
    fun poschitat(god: Int, ops: List<Operaciya>, najdeno: Long): Itog {
        /**
         * Only records of the chosen year with status "ok" count; zapisey and dneySZapisyami use
         * this full set, incomes included.
         */
        val goda = ops.filter { it.den.year == god && it.sostoyanie == "ok" }
        /**
         * Expenses without the moves between the owner and the IP; spent, top, favourite, largest
         * and thriftiest month all come from this set.
         */
        val shagi = goda.filter {
            !it.dohod &&
                it.kategoriya != "Взял себе из ИП" &&
                it.kategoriya != "Вложил в ИП"
        }
        /**
         * Ties keep first-seen order because the sort is stable; fewer than three categories give
         * a shorter list.
         */
        val top = shagi.groupBy { it.kategoriya }
            .mapValues { (_, s) -> s.sumOf { it.summa } }
            .entries
            .sortedByDescending { it.value }
            .take(3)
            .map { it.key to it.value }

        /**
         * A trimmed, lowercased key merges "Кофе " and "кофе"; the shown text is the first
         * record's original. The cutoff of 3 is applied when building Itog.
         */
        val lyubimyy = shagi
            .groupBy { it.opisanie.trim().lowercase() }
            .maxByOrNull { it.value.size }
            ?.let { (_, s) -> s.first().opisanie to s.size }

        /**
         * Only months with at least 10 expense records compete, so a nearly empty month cannot
         * win; if none qualify the result is null.
         */
        val mesyacy = shagi
            .groupBy { YearMonth.from(it.den) }
            .filterValues { it.size >= 10 }
            .mapValues { (_, s) -> s.sumOf { it.summa } }

        return Itog(
            god = god,
            potracheno = shagi.sumOf { it.summa },
            zarabotano = goda.filter { it.dohod && it.kategoriya != "Доход от ИП" }.sumOf { it.summa },
            zapisey = goda.size,
            dneySZapisyami = goda.map { it.den }.toSet().size,
            top = top,
            lyubimyy = lyubimyy?.takeIf { it.second >= 3 },
            krupnaya = shagi.maxByOrNull { it.summa },
            ekonomnyyMesyac = mesyacy.minByOrNull { it.value }?.key,
            najdeno = najdeno
        )
    }

    /** Текст итога года; суммы выводятся только при sSummami. */
    fun tekst(i: Itog, sSummami: Boolean): String {
        val s = StringBuilder()
        s.append("🎁 Мой ${i.god} в «Оазис · Деньги»\n")
        s.append("📒 ${i.zapisey} записей, ${i.dneySZapisyami} дней с учётом\n")
        if (sSummami) {
            s.append("💸 Потрачено ${Summa.tekst(i.potracheno)} · 💰 заработано ${Summa.tekst(i.zarabotano)}\n")
        }
        if (i.top.isNotEmpty()) {
            s.append("🏆 Больше всего: " + i.top.joinToString(", ") {
                "${Kategorii.emoji(it.first)} ${it.first}" +
                    if (sSummami) " ${Summa.tekst(it.second)}" else ""
            } + "\n")
        }
        i.lyubimyy?.let { s.append("❤️ Чаще всего: ${it.first} — ${it.second} раз\n") }
        i.ekonomnyyMesyac?.let {
            s.append(
                "🌱 Самый экономный месяц: " +
                    it.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru")) + "\n"
            )
        }
        if (i.najdeno > 0 && sSummami) s.append("💚 «Деньги» нашли и вернули: ${Summa.tekst(i.najdeno)}\n")
        s.append("https://oazis.example/oazis/dengi/obychnaya/")
        return s.toString()
    }

    /** Сборка из данных устройства за год (по умолчанию — текущий); будущие месяцы не считаются. */
    fun zaGod(c: Context, god: Int = LocalDate.now().year): Itog {
        val ops = Baza.poluchit(c).vseZaDni(LocalDate.of(god, 1, 1), LocalDate.of(god, 12, 31))
        var najdeno = 0L
        for (m in 1..12) {
            val ym = YearMonth.of(god, m)
            // Months after the current one are skipped; for past years all twelve count.
            if (ym.isAfter(YearMonth.now())) continue
            najdeno += Najdeno.summa(c, ym)
        }
        return poschitat(god, ops, najdeno)
    }
}
