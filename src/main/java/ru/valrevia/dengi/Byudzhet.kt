package ru.valrevia.dengi

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

object Byudzhet {

    /** Считать только личные операции (Itogi.Vzglyad.LICHNOE) вместо всех. */
    @Volatile
    var tolkoLichnoe: Boolean = false

    /** Категории разовых крупных расходов — не считаем обычными тратами. */
    val RAZOVYE = setOf(
        "Дом и ЖКХ", "Кредиты и долги", "Налоги и сборы", "Подписки",
    )

    /** Период времени по дням цикла дохода. */
    fun period(segodnya: LocalDate, dni: List<Int>): Period {
        // Invalid days are dropped and duplicates removed; with no valid day the cycle starts on
        // the 1st.
        val cycle = dni.filter { it in 1..31 }.distinct().ifEmpty { listOf(1) }
        // A day past the month end moves to the last day, e.g. 31 in February 2023 gives the 28th.
        fun clamp(ym: YearMonth, d: Int) = ym.atDay(Math.min(d, ym.lengthOfMonth()))
        val candidates = buildList {
            val start = segodnya.withDayOfMonth(1)
            // Previous, current and next month always give a date not after today and one after
            // it, so last and first below cannot fail.
            for (k in -1..+1) {
                val ym = YearMonth.from(start.plusMonths(k.toLong()))
                cycle.forEach { add(clamp(ym, it)) }
            }
        }.sorted()
        val nachalo = candidates.last { !it.isAfter(segodnya) }
        // The end is exclusive. With days [10, 25] and today 12 March, the period is 10 March to
        // 25 March.
        val konec = candidates.first { it.isAfter(segodnya) }
        return Period(nachalo, konec)
    }

    /**
     * Расчёт «статуса бюджета на сегодня».
     *
     * Операции берутся с начала периода по сегодня и фильтруются по [Itogi.Vzglyad]
     * через Itogi.uchityvat: при [tolkoLichnoe] — только личные, иначе все.
     *
     * @param dohodPlan план дохода; при 0 или меньше берётся фактический доход периода.
     * @param kopit       часть дохода к копилке, не к расходам.
     */
    fun poschitat(
        operacii: List<Operaciya>,
        segodnya: LocalDate,
        dni: List<Int>,
        dohodPlan: Long,
        kopit: Long,
    ): Raschet {
        val par = period(segodnya, dni)
        val vzglyad = if (tolkoLichnoe) Itogi.Vzglyad.LICHNOE else Itogi.Vzglyad.VSE
        val all = operacii.filter {
            !it.den.isBefore(par.nachalo) && !it.den.isAfter(segodnya)
                && Itogi.uchityvat(it, vzglyad)
        }

        val vozvratyDohod = all.filter { it.dohod && it.kategoriya == "Возвраты и кешбэк" }
        val dohodSum = vozvratyDohod.sumOf { it.summa }
        val dohodTx = all.filter { it.dohod && it.kategoriya != "Возвраты и кешбэк" }
            .sumOf { it.summa }
        val konec = par.konec

        // Возвраты и кешбэк не считаются доходом, а уменьшают расходы периода.
        val potracheno = (all.filter { !it.dohod }.sumOf { it.summa } - dohodSum)
            .coerceAtLeast(0)

        val segodTrata = all.filter { !it.dohod && it.den == segodnya }.sumOf { it.summa }
        val segodVozvrat = all.filter { it.dohod && it.kategoriya == "Возвраты и кешбэк" && it.den == segodnya }.sumOf { it.summa }
        val trataSegod = (segodTrata - segodVozvrat).coerceAtLeast(0)
        // Today counts and the end day does not: 12 to 25 March gives 13, and never less than 1.
        val dnei = (ChronoUnit.DAYS.between(segodnya, konec).toInt()).coerceAtLeast(1)
        // Includes today: 10 to 12 March gives 3.
        val proshlo = (ChronoUnit.DAYS.between(par.nachalo, segodnya).toInt()) + 1
        val nPoschet = dni.filter { it in 1..31 }.distinct().size.coerceAtLeast(1)
        val bezZarplaty = dni.isEmpty()

        // Без плана и без фактов — честно молчим, а не считаем от нуля
        val plan = when {
            // Savings are split per income day. With plan 100000, kopit 20000 and two days:
            // max(40000, actual - 10000).
            dohodPlan > 0 -> maxOf(
                (dohodPlan - kopit) / nPoschet,
                dohodTx - kopit / nPoschet,
            )
            dohodTx > 0 -> dohodTx - kopit / nPoschet
            else -> null
        } ?: return Raschet(par, dnei, null, dohodTx, potracheno, trataSegod, null, null, null,
            Svetofor.NET_DANNYKH, bezZarplaty)

        // Дневной лимит: остаток без сегодняшних трат делится на оставшиеся дни,
        // затем вычитается уже потраченное сегодня.
        val dnevnoy = (plan - (potracheno - trataSegod)) / dnei - trataSegod

        val dostupno = plan - potracheno

        // A single spend of a tenth of the income or more counts as one-off, not ordinary.
        val obychnye = all.filter {
            !it.dohod && it.kategoriya !in RAZOVYE &&
                it.summa < (plan / 10)
        }
        val srednyayaObychnaya = obychnye.sumOf { it.summa } / proshlo
        // Прогноз остатка при сохранении среднего темпа обычных трат
        val kFakt = if (proshlo >= 3)
            dostupno - srednyayaObychnaya * (dnei - 1) else null

        val svetofor = when {
            // Red wins over the other checks.
            dostupno < 0 -> Svetofor.KRASNYY
            dnevnoy >= 0 && (kFakt == null || kFakt >= 0) -> Svetofor.ZELENYY
            else -> Svetofor.ZHELTYY
        }
        return Raschet(par, dnei, plan, dohodTx, potracheno,
            trataSegod, dnevnoy, dostupno, kFakt, svetofor, bezZarplaty)
    }

    /**
     * Средний ежемесячный доход за 3 календарных месяца, строго предшествующих
     * текущему. Учитываются только личные доходы без возвратов и кешбэка;
     * делим на число месяцев с ненулевым доходом, нулевые месяцы отбрасываются.
     */
    fun sredniyDohod(ops: List<Operaciya>, seg: LocalDate): Long {
        val sostav = (1..3).map { YearMonth.from(seg).minusMonths(it.toLong()) }
        val yMes = sostav.associateWith { ym ->
            ops.filter {
                it.dohod && YearMonth.from(it.den) == ym &&
                    Itogi.uchityvat(it, Itogi.Vzglyad.LICHNOE) &&
                    it.kategoriya != "Возвраты и кешбэк"  // не считаем возвраты нормой дохода
            }.sumOf { it.summa }
        }
        val zasheli = yMes.values.filter { it > 0 }
        // Months with no income are skipped; with none at all the result is 0.
        return if (zasheli.isEmpty()) 0 else zasheli.sum() / zasheli.size
    }
}
