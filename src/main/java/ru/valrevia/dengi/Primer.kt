/*
 * Seeds the database with demo data and removes it again. zapolnit writes four months of
 * operations through op, each tagged with ISTOCHNIK, then adds subscriptions, piggy banks,
 * challenges and a limit, and sets the KEY_KOPILKI flag in the "dengi" preferences. est detects
 * the demo by counting tagged operations. ubrat always deletes tagged operations, but clears the
 * other tables only while that flag is set, then removes it. den drops dates after seg, so no demo
 * operation lies in the future.
 */
package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate
import kotlin.math.min

/**
 * Пример данных для первого знакомства: операции, подписки, копилки,
 * челленджи и лимит. Операции примера помечены источником [ISTOCHNIK].
 */
object Primer {
    const val ISTOCHNIK = "primer"

    /**
     * True as soon as one operation with the demo source exists; COUNT(*) returns exactly one row,
     * so moveToFirst needs no check.
     */
    fun est(c: Context): Boolean =
        Baza.poluchit(c).readableDatabase
            .rawQuery("SELECT COUNT(*) FROM operacii WHERE istochnik = ?", arrayOf(ISTOCHNIK))
            .use { cur ->
                cur.moveToFirst()
                cur.getInt(0) > 0
            }

    fun zapolnit(c: Context, seg: LocalDate = LocalDate.now()) {
        val baza = Baza.poluchit(c)
        // Salary days are written only when none are stored, and they match the salary and advance
        // operations on the 5th and 20th.
        if (Nastroyki.dniZarplaty(c).isEmpty()) Nastroyki.zapisatDni(c, "5, 20")
        // помесячное — последние четыре месяца, только состоявшиеся
        for (ob in 3 downTo 0) {
            // ob runs from 3 down to 0, so mes is the first day of each of the last four months,
            // with the current month last.
            val mes = seg.withDayOfMonth(1).minusMonths(ob.toLong())
            den(mes, seg, 5)?.let { op(baza, 52000.0, true, "Зарплата", "Зарплата", it, "Сбер") }
            den(mes, seg, 20)?.let { op(baza, 38000.0, true, "Зарплата", "Аванс", it, "Сбер") }
            den(mes, seg, 6)?.let { op(baza, 25000.0, false, "Дом и ЖКХ", "Аренда", it, "Т-Банк") }
            den(mes, seg, 10)?.let { op(baza, 4200.0, false, "Дом и ЖКХ", "ЖКХ", it, "Сбер") }
            den(mes, seg, 15)?.let { op(baza, 299.0, false, "Подписки", "Кинопоиск", it, "Т-Банк") }
            den(mes, seg, 18)?.let { op(baza, 169.0, false, "Подписки", "VK Музыка", it, "Сбер") }
            den(mes, seg, 25)?.let { op(baza, 650.0, false, "Связь и интернет", "МТС", it, "Сбер") }
            // продукты — раз в три дня
            var i = 1
            while (i <= mes.lengthOfMonth()) {
                den(mes, seg, i)?.let {
                    // The Int modulo binds before the addition: for i = 28, 28 * 37 = 1036, and
                    // 1036 % 900 = 136, which gives 1236.0 rubles.
                    op(baza, 1100.0 + i * 37 % 900, false, "Продукты", if (i % 2 == 0) "Пятёрочка" else "LENTA", it, "Т-Банк")
                }
                i += 3
            }
            // такси — раз в четыре дня
            i = 2
            while (i <= mes.lengthOfMonth()) {
                den(mes, seg, i)?.let { op(baza, 420.0 + i * 13 % 300, false, "Транспорт", "YANDEX GO", it, "Сбер") }
                i += 4
            }
            i = 1
            // In the current month cafe operations fall on days 1, 3, 5 and so on; in earlier
            // months on days 1, 7, 13 and so on.
            val shag = if (ob == 0) 2 else 6 // в текущем месяце кафе чаще
            while (i <= mes.lengthOfMonth()) {
                den(mes, seg, i)?.let { op(baza, 260.0 + i * 7 % 200, false, "Кафе и доставка", if (i % 3 == 0) "Самокат" else "Кофейня", it, "Т-Банк") }
                i += shag
            }
            // Fuel grows with distance back in time: 2300 + 3 * 410 = 3530.0 rubles three months
            // ago, and 2300.0 in the current month.
            den(mes, seg, 12)?.let { op(baza, 2300.0 + ob * 410, false, "Авто", "Лукойл", it, "Сбер") }
            // Pharmacy shrinks with distance back: 1800 - 3 * 520 = 240.0 rubles for ob = 3.
            den(mes, seg, 21)?.let { op(baza, 1800.0 - ob * 520, false, "Здоровье", "Аптека", it, "Т-Банк") }
        }

        // две сегодняшние операции, ждущие подтверждения
        op(baza, 1290.0, false, "Маркетплейсы", "AVITO", seg, "Сбер", "12:40", "podtverdit")
        op(baza, 640.0, false, "Транспорт", "YANDEX GO", seg, "Т-Банк", "09:05", "podtverdit")

        baza.zapomnit("Пятёрочка", false, "Продукты")
        baza.zapomnit("Пятёрочка", false, "Продукты")

        Podpiski.obnovit(c, seg)
        Podpiski.dobavitRukami(c, "Спортзал", Summa.izRubley(2500.0), 30, seg.plusDays(2))

        // The id returned by dobavit is reused for the deposit and as the target of the "52"
        // challenge.
        val otpusk = Kopilki.dobavit(c, "Отпуск", Summa.izRubley(120000.0), seg.plusMonths(8), "✈️")
        Kopilki.polozhit(c, otpusk, Summa.izRubley(35000.0))
        Kopilki.polozhit(c, Kopilki.dobavit(c, "Подушка", Summa.izRubley(60000.0), null, "☂️"), Summa.izRubley(41000.0))

        Chellendzhi.nachat(c, Chellendzh(0, "bez", seg.minusDays(2), seg.plusDays(4), "Кафе и доставка", null))
        Chellendzhi.nachat(c, Chellendzh(0, "52", seg.minusDays(15), null, "", otpusk))

        Limity.zapisat(c, "Кафе и доставка", Summa.izRubley(8000.0))

        // This flag is what later lets ubrat delete the piggy banks, challenges, subscriptions,
        // memory entries and limit.
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit().putBoolean(KEY_KOPILKI, true).apply()
        Izmeneniya.otmetit()
    }

    /**
     * sposob is stored as the bank and dnn as the state, "ok" unless given; the fixed ISTOCHNIK is
     * what est and ubrat search for.
     */
    private fun op(baza: Baza, denegRubley: Double, dohod: Boolean, kategoriya: String, tegi: String,
                   seg: LocalDate, sposob: String = "", vremya: String? = null, dnn: String = "ok"): Long =
        baza.dobavit(Operaciya(0, Summa.izRubley(denegRubley), dohod, kategoriya, tegi, seg,
            vremya = vremya, istochnik = ISTOCHNIK, bank = sposob, sostoyanie = dnn))

    // n-е число месяца mes (не дальше его конца), если оно не позже seg
    private fun den(mes: LocalDate, seg: LocalDate, n: Int): LocalDate? {
        val d = mes.withDayOfMonth(min(n, mes.lengthOfMonth()))
        // Example: with seg on the 14th, the current month's Кинопоиск charge on the 15th gives
        // null and is skipped.
        return d.takeUnless { it.isAfter(seg) }
    }

    fun ubrat(c: Context) {
        val db = Baza.poluchit(c).writableDatabase
        db.delete("operacii", "istochnik = ?", arrayOf(ISTOCHNIK))
        val p = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)
        if (p.getBoolean(KEY_KOPILKI, false)) {
            db.delete("kopilki", "imya IN ('Отпуск', 'Подушка')", null)
            db.delete("chellendzhi", null, null)
            // The names are the hand-added Спортзал plus the tags of the monthly demo operations.
            db.delete("podpiski", "imya IN ('Кинопоиск', 'VK Музыка', 'Спортзал', 'МТС', 'Аренда', 'ЖКХ')", null)
            // Both spellings of the key, with е and with ё, are removed.
            db.delete("pamyat", "klyuch IN ('пятерочка', 'пятёрочка')", null)
            p.edit().remove(KEY_KOPILKI).apply()
            // Sets the demo limit on this category back to zero.
            Limity.zapisat(c, "Кафе и доставка", 0L)
        }
        Izmeneniya.otmetit()
    }

    private const val KEY_KOPILKI = "primer_kopilki"
}
