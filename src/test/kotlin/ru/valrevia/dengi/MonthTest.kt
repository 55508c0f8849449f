/*
 * Tests the totals tab: EkranMesyac drawn over operations stored in Baza, with the view chosen
 * through Itogi. The op helper writes operations dated the first day of the current month, and
 * ekran selects the view before drawing the screen. The tests check the totals for the personal,
 * business and combined views, moving back a month, setting and clearing a monthly limit, and the
 * spending tree with search and delete. The last test calls DerevoTrat directly, with no screen.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Вкладка «Итоги»: EkranMesyac на операциях из базы, как его открывает вкладка mesyac
// (окна и ввод — через Okna из CeliTest: правило Compose не ждёт диалоги под Robolectric).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MonthTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val baza get() = Baza.poluchit(c)
    /**
     * The first day of the month is always inside the current month, so operations dated here
     * appear in its totals.
     */
    private val seg = LocalDate.now().withDayOfMonth(1)

    /**
     * Waits for background work first, then drops the database, so the next test starts empty.
     */
    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    private fun op(summa: Long, dohod: Boolean, kat: String, opis: String, koshelek: String = "lichnoe",
                   den: LocalDate = seg, gruppa: String = "") =
        baza.dobavit(Operaciya(summa = summa, dohod = dohod, kategoriya = kat, opisanie = opis, den = den,
            koshelek = koshelek, gruppa = gruppa))

    /**
     * The view is stored before the screen is drawn, so EkranMesyac opens already in view v.
     */
    private fun ekran(v: Itogi.Vzglyad = Itogi.Vzglyad.LICHNOE) {
        Itogi.vybrat(c, v)
        Okna.pokazat { EkranMesyac(Izmeneniya.nomer) }
    }

    private fun est(t: String) = assertTrue("нет «$t» среди ${Okna.teksty()}", Okna.teksty().contains(t))
    /**
     * Looks for the difference as Summa.tekst writes it, with the signed form asked for by true.
     */
    private fun raznica(dohody: Long, rashody: Long) = est(Summa.tekst(rubli(dohody - rashody), true))

    @Test
    fun itogi_po_vzglyadu_i_mesyacy() {
        op(200_000, true, "Зарплата", "Зарплата")
        op(300_000, true, "Взял себе из ИП", "Себе из ИП")
        op(50_000, false, "Продукты", "Магазин")
        op(1_000_000, true, "Продажи", "Оплата клиента", "ip")
        op(120_000, false, "Сырьё и материалы", "Сырьё", "ip")
        op(70_000, false, "Развлечения", "Кино", den = seg.minusMonths(1))
        ekran()
        // Личное: без кошелька ИП, «Взял себе из ИП» — доход
        raznica(500_000, 50_000)
        Okna.nazhat("ИП")
        raznica(1_000_000, 120_000)
        assertEquals(Itogi.Vzglyad.IP, Itogi.vybrannyy(c))
        // Всё: переводы между ИП и личным не считаются
        Okna.nazhat("Всё")
        // 200_000 + 1_000_000 in income (the 300_000 taken from IP is dropped) against 50_000 +
        // 120_000 spent; the cinema ticket belongs to last month.
        raznica(1_200_000, 170_000)
        // прошлый месяц — только «Кино»
        Okna.nazhat("‹")
        est("Кино")
        assertFalse(Okna.est("Магазин"))
    }

    @Test
    fun limit_postavit_i_ubrat() {
        op(50_000, false, "Продукты", "Магазин")
        ekran()
        // The category row is labelled with its emoji, so the label is built through
        // Kategorii.emoji rather than written out.
        Okna.nazhat("▸ ${Kategorii.emoji("Продукты")} Продукты")
        Okna.nazhat("Поставить лимит на месяц")
        Okna.vvesti("Сумма, ₽", "400")
        Okna.nazhat("Сохранить")
        assertEquals(40_000L, Limity.limit(c, "Продукты"))
        // 500 ₽ spent against a 400 ₽ limit puts the category over by 100 ₽, shown as 10_000.
        est("${Summa.tekst(50_000)} из лимита ${Summa.tekst(40_000)} — лимит пройден на ${Summa.tekst(10_000)}")
        // пустое поле — лимита нет
        Okna.nazhat("Лимит ${Summa.tekst(40_000)} в месяц — изменить")
        // Saving an empty field removes the limit rather than storing zero.
        Okna.vvesti("Сумма, ₽", "")
        Okna.nazhat("Сохранить")
        assertTrue(Limity.vse(c).isEmpty())
        est("Поставить лимит на месяц")
    }

    @Test
    fun derevo_poisk_i_udalenie_operacii() {
        op(25_000, false, "Продукты", "Кофе", gruppa = "Дом")
        op(75_000, false, "Продукты", "Рынок", gruppa = "Дом")
        ekran()
        Okna.nazhat("🌳 По группам и подкатегориям")
        Okna.nazhat("▸ Дом")
        est("▸ Продукты")
        // "коф" finds only "Кофе", so the count is 1 and the total 25_000.
        Okna.vvesti("Поиск", "коф")
        est("Найдено 1 · всего ${Summa.tekst(25_000)}")
        // Rows found by the search are labelled day.month with a zero-padded month, then the
        // description.
        Okna.nazhat("${seg.dayOfMonth}.${seg.monthValue.toString().padStart(2, '0')} · Кофе")
        // окно операции из дерева: удалить — итоги пересчитаны
        Okna.nazhat("Удалить")
        assertEquals(listOf("Рынок"), baza.zaDni(seg, seg).map { it.opisanie })
        // Only "Рынок" for 75_000 is left, so the totals now show zero income against it.
        raznica(0, 75_000)
    }

    @Test
    fun derevo_urovni_i_summy() {
        val o = Operaciya(summa = 100, dohod = false, kategoriya = "Авто", opisanie = "", den = seg, podkat = "Бензин//АИ-95/")
        // The empty pieces between the slashes and after the last one add no level, and the path
        // ends with an em dash.
        assertEquals(listOf(DerevoTrat.BEZ_GRUPPY, "Авто", "Бензин", "АИ-95", "—"), DerevoTrat.urovni(o))
        val derevo = DerevoTrat.postroit(listOf(o, o.copy(summa = 300, podkat = ""),
            o.copy(summa = 999, dohod = true)))
        // доходы в дерево не идут; узел суммирует всё под собой
        assertEquals(400L to 2, derevo.single().let { it.summa to it.skolko })
        assertEquals(listOf("—", "Бензин"), derevo.single().deti.single().deti.map { it.imya })
        // "елк" matches "Ёлка", so the search ignores case and treats ё as е.
        assertTrue(DerevoTrat.nayti(listOf(o.copy(opisanie = "Ёлка")), "елк").isNotEmpty())
        // There is no hit for "а" even though the category "Авто" has that letter once case is
        // ignored.
        assertTrue(DerevoTrat.nayti(listOf(o), "а").isEmpty())
    }
}
