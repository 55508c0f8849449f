/*
 * Tests the Today tab in two ways: through the real screen inside GlavnayaActivity, driven by a
 * Compose rule, and by calling the phrase router ekranSegodnyaRazobrat directly with standalone
 * state holders whose values are then inspected. Screen tests type phrases, tap buttons and check
 * the records in Baza. Router tests check drafts, replies, hints and category guesses. The last
 * test checks the daily allowance from Byudzhet and the purchase answers from MozhnoKupit. After
 * each test, background work is awaited and the cached database is dropped.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Вкладка «Сегодня»: экран внутри GlavnayaActivity (как за Testery.mozhno), разбор фраз, число дня.
@RunWith(RobolectricTestRunner::class)
// Ширина 320dp: при 400dp окна с полем ввода под Robolectric не становятся «idle».
@Config(qualifiers = "w320dp-h2000dp")
class TodayTest {
    /**
     * An empty rule, because Robolectric builds the activity; the rule only finds and drives
     * nodes.
     */
    @get:Rule val pravilo = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each access reaches the current Baza instance after zabyt.
     */
    private val baza get() = Baza.poluchit(c)
    private val seg = LocalDate.now()

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    /**
     * setContent replaces the activity's own content with the Today screen wrapped in the app
     * theme.
     */
    private fun ekran() = Robolectric.buildActivity(GlavnayaActivity::class.java).setup().get()
        .apply { setContent { OazisTema { Ekran(Izmeneniya.nomer, "segodnya") } } }

    private fun skazat(t: String) {
        // The input is found by its hint text, and pressing Запись submits the phrase.
        pravilo.onNodeWithText("Или наберите: «кофе 250»").performTextInput(t)
        pravilo.onNodeWithText("Запись").performClick()
    }

    private fun nazhat(t: String) {
        // Scrolls the first scrollable container until a node containing t is visible, then clicks
        // it; substring matching lets labels with extra text still match.
        pravilo.onNode(hasScrollAction()).performScrollToNode(hasText(t, substring = true))
        pravilo.onNodeWithText(t, substring = true).performClick()
    }

    @Test
    fun kofe_chernovik_zapisat_popravit_vernut() {
        // An income of 3_000_000 gives a budget, so the allowance heading appears.
        Nastroyki.zapisatDohod(c, 3_000_000)
        ekran()
        pravilo.onNodeWithText("Сегодня можно").assertExists()

        skazat("кофе 250")
        pravilo.onNodeWithText("Проверьте и запишите", substring = true).assertExists()
        // The draft becomes a record only after confirmation: 250 becomes 25_000, and the
        // description becomes Кофе.
        nazhat("Записать")
        val op = baza.zaDni(seg, seg).single()
        assertEquals(listOf(25_000L, false, "Кофе", "ruchnoy"), listOf(op.summa, op.dohod, op.opisanie, op.istochnik))

        // Поправка к свежей записи в базе и «Вернуть» — как было
        skazat("не 250 а 300")
        assertEquals(30_000L, baza.odna(op.id)!!.summa)
        nazhat("Вернуть")
        assertEquals(25_000L, baza.odna(op.id)!!.summa)
        pravilo.onNodeWithText("Вернул как было", substring = true).assertExists()
    }

    @Test
    fun proverte_iz_banka_podtverdit() {
        // A push record awaiting confirmation is what the Проверьте counter counts.
        val id = baza.dobavit(Operaciya(summa = 64_000, dohod = false, kategoriya = "Транспорт",
            opisanie = "Яндекс Такси", den = seg, istochnik = "push", bank = "Т-Банк", sostoyanie = "podtverdit"))
        ekran()
        pravilo.onNodeWithText("Проверьте (1)", substring = true).assertExists()
        nazhat("Яндекс Такси")
        pravilo.onNodeWithText("Из банка: верно?").assertExists()
        pravilo.onNodeWithText("Сохранить").performClick()
        // Saving confirms it: the state becomes ok and nothing is left awaiting.
        assertEquals("ok", baza.odna(id)!!.sostoyanie)
        assertTrue(baza.ozhidayut().isEmpty())
    }

    @Test
    fun rashod_vruchnuyu_skryt_i_vernut() {
        ekran()
        // The first Вчера node sets the day for the new record, which is checked below as
        // yesterday.
        pravilo.onAllNodesWithText("Вчера")[0].performClick()
        pravilo.onNodeWithText("Расход").performClick()
        pravilo.onNodeWithText("Новый расход").assertExists()
        pravilo.onNodeWithText("Сумма").performTextInput("500")
        pravilo.onNodeWithText("Описание").performTextInput("Хлеб")
        pravilo.onNodeWithText("Сохранить").performClick()
        // Reading a week back shows the record was stored once, on yesterday and not today.
        val op = baza.zaDni(seg.minusDays(7), seg).single()
        assertEquals(listOf(50_000L, seg.minusDays(1), "Хлеб"), listOf(op.summa, op.den, op.opisanie))

        nazhat("Хлеб")
        pravilo.onAllNodesWithText("Скрыть").onLast().performClick()
        pravilo.onNodeWithText("Да, скрыть").performClick()
        // Hiding changes the state to skryto instead of deleting. Hidden records are reached
        // through their counter and shown with a ⊘ prefix.
        assertEquals("skryto", baza.odna(op.id)!!.sostoyanie)
        nazhat("Показать скрытые (1)")
        nazhat("⊘ Хлеб")
        pravilo.onNodeWithText("Вернуть").performClick()
        assertEquals("ok", baza.odna(op.id)!!.sostoyanie)
    }

    // Прямой вызов маршрутизатора фраз с состояниями экрана.
    private val otvet = mutableStateOf("")
    private val vvod = mutableStateOf("")
    private val chernoviki = mutableStateOf(emptyList<Chernovik>())
    private val vybrannaya = mutableStateOf<Operaciya?>(null)
    private val podskazki = mutableStateOf(emptyList<String>())
    /**
     * The budget passed in is computed from no operations and zero income; the selected day
     * defaults to today but can be set on each call.
     */
    private fun razobrat(t: String, den: LocalDate = seg) = ekranSegodnyaRazobrat(c, baza, otvet, vvod,
        chernoviki, vybrannaya, Byudzhet.poschitat(emptyList(), seg, emptyList(), 0, 0), mutableStateOf(den),
        podskazki, t, "ruchnoy")

    @Test
    fun popravka_chernovika_i_staroy_zapisi() {
        // The selected day is three days back, yet the phrase says yesterday.
        razobrat("такси 640 вчера", den = seg.minusDays(3))
        razobrat("не 640 а 700")
        val ch = chernoviki.value.single()
        // «вчера» из фразы, а не выбранный день; поправка меняет только сумму
        assertEquals(listOf(70_000L, seg.minusDays(1), "ruchnoy"), listOf(ch.summa, ch.den, ch.istochnik))

        chernoviki.value = emptyList()
        // dobavitPryamo takes an explicit timestamp, here seven hours back, so this record is not
        // fresh enough for a correction to reach it.
        val id = baza.dobavitPryamo(Operaciya(summa = 30_000, dohod = false, kategoriya = "Прочее",
            opisanie = "Аптека", den = seg), System.currentTimeMillis() - 7 * 3600_000L)
        razobrat("не 300 а 500")
        assertEquals(30_000L, baza.odna(id)!!.summa)
        // The input is cleared, and the reply explains that no fresh record was found.
        assertTrue(vvod.value.isEmpty() && otvet.value.startsWith("Не нашёл свежей записи"))
    }

    @Test
    fun vopros_ne_stanovitsya_chernovikom_i_neponyatnoe() {
        baza.dobavit(Operaciya(summa = 120_000, dohod = false, kategoriya = "Транспорт", opisanie = "Такси", den = seg))
        // A question gets an answer but creates no draft; 120_000 spent on transport counts as one
        // purchase.
        razobrat("сколько потратил на такси")
        assertTrue(chernoviki.value.isEmpty())
        assertEquals("На транспорт в этом месяце — ${summaSlovami(120_000)}, покупок: 1.", otvet.value)
        // период с «на» — не тема
        razobrat("сколько потратил на этой неделе")
        assertTrue(otvet.value, otvet.value.startsWith("Расходы на этой неделе — "))

        // Spelled-out numbers are understood: триста рублей gives 30_000.
        razobrat("триста рублей")
        assertEquals(30_000L, chernoviki.value.single().summa)
        // «перевели» — приход, хотя начинается как расходное «перевел»
        razobrat("мне перевели 500")
        assertTrue(chernoviki.value.last().dohod)
        razobrat("купил кофемашину 30000")
        assertEquals("Вложения в проект", chernoviki.value.last().kategoriya)
        // Category guesses are also checked directly on raw text.
        assertEquals("Связь и интернет", Kategorii.uznat("Оплата DOM.RU", false))
        assertEquals(listOf("Аренда авто", "Аренда места"),
            listOf("аренда машины за неделю", "аренда места на рынке").map { Kategorii.uznat(it, false) })
        // For an unrecognised phrase, the input line carries the question and three fixed
        // suggestions are offered.
        razobrat("ну и ну")
        assertEquals("Не понял «ну и ну». Может, вы имели в виду:", vvod.value)
        assertEquals(listOf("сколько можно сегодня", "удали последнюю", "нет, это расход"), podskazki.value)
    }

    @Test
    fun chislo_dnya_iz_byudzheta() {
        val den = LocalDate.of(2026, 3, 11)
        val ops = listOf(Operaciya(summa = 100_000, dohod = false, kategoriya = "Продукты", opisanie = "Магнит",
            den = LocalDate.of(2026, 3, 5)))
        // listOf(1) sets payday on the 1st and 3_000_000 is the income; 2_900_000 / 21 ≈
        // 138_095.24 comes out as 138_095.
        val r = Byudzhet.poschitat(ops, den, listOf(1), 3_000_000, 0)
        // период 1 марта – 1 апреля: 21 день; (30000 − 1000) ₽ / 21
        assertEquals(listOf(21, 138_095L, Svetofor.ZELENYY), listOf(r.dneyOstalos, r.mozhno, r.svetofor))

        // With zero income there is no data, so there is no allowance and the state is
        // NET_DANNYKH.
        val net = Byudzhet.poschitat(ops, den, listOf(1), 0, 0)
        assertEquals(Svetofor.NET_DANNYKH, net.svetofor)
        assertNull(net.mozhno)
        // A plain expense phrase is not a purchase question and gets null.
        assertNull(MozhnoKupit.otvet("кофе 250", r, emptyList(), den))
        assertTrue(MozhnoKupit.otvet("можно купить наушники за 500?", r, emptyList(), den)!!.startsWith("Да, «наушники»"))
        // 40000 is 4_000_000, more than the 2_900_000 left for the period, so the answer is
        // negative.
        assertTrue(MozhnoKupit.otvet("можно купить телефон за 40000", r, emptyList(), den)!!.startsWith("До зарплаты не хватит"))
    }
}
