/*
 * Robolectric tests for the business and profit tab. Each test seeds data, either through op
 * straight into Baza or through the settings objects. It then mounts one screen with ui.setContent
 * inside OazisTema and drives it by its visible texts. Finally it checks both what is shown and
 * what the domain objects report. Amounts are kept in kopecks, so a typed "1000" becomes 100_000
 * and 150_050 prints as "1500,50". Every test gets a fresh ComponentActivity from the Aktivnost
 * rule, and zakryt runs after each one.
 */
package ru.valrevia.dengi

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/** Вкладка «Проекты и ИП»: ИП, УСН, книга доходов, сезон, долги, кредиты, подписки, контрагенты. */
@RunWith(RobolectricTestRunner::class)
class VygodaTest {

    /** Простая ComponentActivity, в которой тест собирает экраны вкладки. */
    class Aktivnost : ExternalResource() {
        /**
         * Set in before(), so it is only read once the rule has started, which is when the compose
         * rule asks for the activity.
         */
        lateinit var a: ComponentActivity
        /**
         * setup() takes the activity through create, start and resume, so Compose content can be
         * attached to it right away.
         */
        override fun before() { a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    }

    /**
     * The lambda hands the rule's activity to the compose rule, so every setContent in these tests
     * renders into that activity.
     */
    @get:Rule val ui = AndroidComposeTestRule(Aktivnost()) { it.a }

    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * Today's date is the default operation date and the reference day for the debt and credit
     * calculations below.
     */
    private val seg = LocalDate.now()

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    /** Прокрутить список экрана до узла с текстом [t] (ленивый список создаёт только видимое). */
    private fun k(t: String) = ui.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(t, substring = true))

    /**
     * Writes an operation directly into the database, bypassing the UI. It defaults to today and
     * to the wallet "ip", so tests pass kosh = "lichnoe" only when a personal wallet is meant.
     */
    private fun op(summa: Long, dohod: Boolean, kat: String, opis: String, den: LocalDate = seg, kosh: String = "ip") =
        Baza.poluchit(c).dobavit(Operaciya(summa = summa, dohod = dohod, kategoriya = kat, opisanie = opis, den = den, koshelek = kosh))

    @Test fun obzorSberezheniyIRazdely() {
        // 1_000_000 saved out of an income of 10_000_000 gives the 10 % the overview line asserts
        // below.
        Nastroyki.zapisatKopit(c, 1_000_000)
        Nastroyki.zapisatDohod(c, 10_000_000)
        // The section key "riski" is set before setContent, so the screen opens on the debts
        // section instead of the section list.
        Navigaciya.vVygodu("riski")
        ui.setContent { OazisTema { EkranVygoda(Izmeneniya.nomer) } }
        // раздел, запрошенный через Navigaciya, открыт сразу
        ui.onNodeWithText("➕ Добавить долг / кредит").assertExists()
        // Going back to the list is what makes the savings summary and the subscriptions entry
        // visible.
        ui.onNodeWithText("← К разделам «Выгода»").performClick()
        ui.onNodeWithText("Откладываете ${Summa.tekst(1_000_000)} в месяц — 10 % дохода").assertExists()
        ui.onNodeWithText("Мои подписки").performClick()
        ui.onNodeWithText("Добавить подписку").assertExists()
    }

    @Test fun ipZaGodIVzyatSebe() {
        // Selects the 6 % simplified regime, which the expected "set aside" figure below is
        // computed for.
        Biznes.zapisatRezhim(c, Rezhim.USN6)
        // In kopecks this is 1 million rubles of income on the "ip" wallet. The rent and tax
        // expenses below are on the same wallet.
        op(100_000_000, true, "Доход ИП", "Оплата ООО Ромашка")
        op(10_000_000, false, "Аренда", "Аренда офиса")
        op(1_000_000, false, "Налоги и сборы", "ФНС")
        ui.setContent { OazisTema { EkranBiznesa(Izmeneniya.nomer) } }
        // 6 % с 1 млн меньше взносов (57 390 + 7 000), отложить = взносы − уплачено 10 000.
        ui.onNodeWithText(Summa.tekst(83_561_000)).assertExists()
        ui.onNodeWithText("На 14 дней", substring = true).assertExists()
        ui.onNodeWithText("Заложить перевод себе").performClick()
        // The dialog's only text field takes rubles: "1000" is stored as 100_000 kopecks, as the
        // next assertions confirm.
        ui.onNode(hasSetTextAction()).performTextReplacement("1000")
        ui.onNodeWithText("Перевести").performClick()
        ui.onNodeWithText("Взято себе за месяц: ${Summa.tekst(100_000)}", substring = true).assertExists()
        val ip = Biznes.zaGod(c)
        assertEquals(100_000L, ip.vzyatoSebe)
        assertEquals(100_000L, ip.vzyatoSebeMesyac)
        // 83_461_000 is the 83_561_000 shown before the transfer minus the 100_000 just taken, so
        // taking money lowers what may still be taken by exactly that amount.
        assertEquals(83_461_000L, ip.mozhnoVzyat)
        // на личный кошелёк пришёл «Доход от ИП»
        assertTrue(Baza.poluchit(c).zaDni(seg, seg).any { it.dohod && it.koshelek == "lichnoe" && it.summa == 100_000L })
    }

    @Test fun usnSravnenieIPorogDokumentov() {
        // 10 млн выручки, 8 млн расходов: 15 % дешевле, 6 % — налог 600 000 ₽ (взносы внутри).
        val s = NalogVybor.sravnit(1_000_000_000, 800_000_000)
        // 60_000_000 is exactly 6 % of the 1_000_000_000 revenue argument.
        assertEquals(60_000_000L, s.usn6)
        assertEquals(36_323_150L, s.usn15)
        // porogDokumentov returns a multiplier for the expenses. The next two lines check it as a
        // boundary: expenses scaled by p make 15 % win, while p − 0.01 does not.
        val p = NalogVybor.porogDokumentov(1_000_000_000, 800_000_000)!!
        assertTrue(NalogVybor.sravnit(1_000_000_000, (800_000_000 * p).toLong()).vygodnee15 > 0)
        assertTrue(NalogVybor.sravnit(1_000_000_000, (800_000_000 * (p - 0.01)).toLong()).vygodnee15 <= 0)
        // при 1 млн выручки 15 % не выигрывает ни при каких расходах
        assertNull(NalogVybor.porogDokumentov(100_000_000, 90_000_000))
    }

    @Test fun knigaDohodovCsv() {
        // The quotes test CSV escaping: a quote inside a field is doubled and the whole field is
        // wrapped in quotes, as the expected "Оплата ""Альфа""" shows.
        op(150_050, true, "Доход ИП", "Оплата \"Альфа\"", seg.withDayOfYear(1).plusDays(1))
        op(20_000, true, "Доход ИП", "Бета", seg.withDayOfYear(1))
        // The owner's deposit, the personal-wallet salary and the rent expense are added to
        // confirm that only the two "Доход ИП" rows reach the book.
        op(50_000, true, "Вложение собственника", "Свои")
        op(70_000, true, "Зарплата", "Работа", kosh = "lichnoe")
        op(30_000, false, "Аренда", "Аренда")
        // The range runs from the first day of the year to today.
        val csv = Biznes.knigaDohodov(Baza.poluchit(c).vseZaDni(seg.withDayOfYear(1), seg))
        val d = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
        // The expected text starts with a byte-order mark and uses semicolons, CRLF line ends and
        // comma decimals. Rows are numbered in date order, so "Бета" from day one comes first
        // although it was added second.
        assertEquals(
            "\uFEFF№;Дата;Содержание операции;Доходы, ₽\r\n" +
                "1;${seg.withDayOfYear(1).format(d)};\"Бета\";200,00\r\n" +
                "2;${seg.withDayOfYear(1).plusDays(1).format(d)};\"Оплата \"\"Альфа\"\"\";1500,50\r\n",
            csv,
        )
    }

    @Test fun sezonIzFaylaPmsIPodushka() {
        // Отчёт PMS за месяц полгода назад с минусом: через год с этого месяца нужна подушка.
        val m = YearMonth.now().minusMonths(6)
        val f = File(c.cacheDir, "pms.csv")
        // A PMS-style report: a period header, then one property row and a total row, both with
        // profit −32000 rubles for the month six months ago.
        f.writeText("Отчёт с 01.%02d.%d по %02d.%02d.%d\nОбъект;Доход;Расход;Комиссия;Прибыль;Загрузка;ADR;Ночей;Броней\n"
            .format(m.monthValue, m.year, m.lengthOfMonth(), m.monthValue, m.year) +
            "Ленина 5;50000;80000;2000;-32000;40;2500;12;6\nИтого;50000;80000;2000;-32000;40;2500;12;6\n")
        // Opens the statement activity with ACTION_VIEW on a file Uri, the way a file is opened
        // from another app.
        val v = Robolectric.buildActivity(VypiskaActivity::class.java,
            Intent(c, VypiskaActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(f))).setup()
        // Parsing runs asynchronously, so the test waits up to 5 seconds for the save button to
        // appear.
        ui.waitUntil(5000) { ui.onAllNodes(hasText("✅ Записать")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("🏠 Отчёт PMS", substring = true).assertExists()
        ui.onNodeWithText("✅ Записать").performClick()
        ui.onNodeWithText("Записал: 1 строк", substring = true).assertExists()
        // The activity is shut down before another screen is mounted in the same test.
        v.pause().stop().destroy()
        // −32000 rubles is stored as −3_200_000 kopecks. The total row does not add a second
        // record, since only one value is expected.
        assertEquals(listOf(-3_200_000L), Sezon.vse(c).map { it.pribyl })
        ui.setContent { OazisTema { EkranSezona(0) } }
        k("Прибыль всех квартир по месяцам")
        val k = m.plusYears(1)
        k("Подушка на низкий сезон")
        ui.onNodeWithText("Подушка на низкий сезон: по прошлому году с ${mesTekst(k)} минус ${Summa.tekst(3_200_000)}", substring = true).assertExists()
        // 3_200_000 / 6 is integer division, so the expected figure is 533_333 kopecks.
        ui.onNodeWithText("Откладывайте ~${Summa.tekst(3_200_000 / 6)}", substring = true).assertExists()
    }

    @Test fun obyazatelstvoIPlanPogasheniya() {
        ui.setContent { OazisTema { EkranRiskov(Izmeneniya.nomer) } }
        ui.onNodeWithText("➕ Добавить долг / кредит").performClick()
        ui.onNode(hasSetTextAction() and hasText("Кому")).performTextReplacement("УК Дом")
        ui.onNodeWithText("🏠 ЖКХ").performClick()
        ui.onNode(hasSetTextAction() and hasText("Сумма долга", substring = true)).performTextReplacement("1000")
        // The debt's first missed payment is 120 days back.
        val pros = seg.minusDays(120)
        ui.onNode(hasSetTextAction() and hasText("Первый просроченный", substring = true))
            .performTextReplacement("%02d.%02d.%d".format(pros.dayOfMonth, pros.monthValue, pros.year))
        ui.onNodeWithText("Сохранить").performClick()
        val zhkh = Riski.vse(c).single()
        assertEquals("zhkh", zhkh.tip)
        // пени ЖКХ: 60 дней по 1/300 и 30 дней по 1/130 ставки 9,5 %
        assertEquals(4092L, Riski.nabezhalo(zhkh, seg))
        ui.onNodeWithText("1. 🏠 УК Дом").assertExists()
        ui.onNodeWithText("просрочка · набежало ~${Summa.tekst(Riski.nabezhalo(zhkh, seg))}", substring = true).assertExists()
        // Налоги — первыми; среди кредитов лавина берёт самый дорогой, снежный ком — самый маленький.
        val k1 = zhkh.copy(id = 0, imya = "Дорогой", tip = "kredit_fl", summa = 900_000, procent = 30.0, prosrochkaS = null)
        val k2 = k1.copy(imya = "Дешёвый", summa = 100_000, procent = 10.0)
        val n = k1.copy(imya = "ФНС", tip = "nalog", summa = 500_000, procent = 0.0)
        listOf(k1, k2, n).forEach { Riski.zapisat(c, it) }
        // With true, the 30 % credit comes before the 10 % one even though it is larger.
        assertEquals(listOf("ФНС", "УК Дом", "Дорогой", "Дешёвый"), Riski.plan(Riski.vse(c), true, seg).map { it.imya })
        // With false, the order flips to the smaller balance first; the tax and the utility debt
        // keep the first two places.
        assertEquals(listOf("ФНС", "УК Дом", "Дешёвый", "Дорогой"), Riski.plan(Riski.vse(c), false, seg).map { it.imya })
    }

    @Test fun kreditNapominanieNakanune() {
        val zavtra = seg.plusDays(1)
        // кредит заводится в блоке «Кредиты» экрана долгов и рисков
        ui.setContent { OazisTema { EkranRiskov(Izmeneniya.nomer) } }
        k("➕ Добавить кредит")
        ui.onNodeWithText("➕ Добавить кредит").performClick()
        ui.onNode(hasSetTextAction() and hasText("Название", substring = true)).performTextReplacement("Ипотека")
        ui.onNode(hasSetTextAction() and hasText("Остаток долга, ₽")).performTextReplacement("1000000")
        ui.onNode(hasSetTextAction() and hasText("Платёж в месяц, ₽")).performTextReplacement("35000")
        // The payment day is set to tomorrow's day of the month, so the reminder check below fires
        // for today.
        ui.onNode(hasSetTextAction() and hasText("День платежа")).performTextReplacement("${zavtra.dayOfMonth}")
        ui.onNodeWithText("Сохранить").performClick()
        k("Платить в месяц: ${Summa.tekst(3_500_000)}")
        // The shadow manager records every notification posted in the test.
        val nm = shadowOf(c.getSystemService(NotificationManager::class.java))
        // Run for yesterday, the payment is two days away, so nothing may be posted.
        Kredity.napomnit(c, seg.minusDays(1))
        assertTrue(nm.allNotifications.isEmpty())
        Kredity.napomnit(c, seg)
        val n = nm.allNotifications.single()
        assertEquals("🏦 Завтра платёж по кредиту", n.extras.getString("android.title"))
        assertEquals("«Ипотека»: ${Summa.tekst(3_500_000)}", n.extras.getCharSequence("android.text").toString())
    }

    @Test fun podpiskiNaydenyDobavlenyOtmeneny() {
        // Three equal charges 30 days apart make a recurring payment. The single different charge
        // below must not become a second subscription.
        for (d in listOf(60L, 30L, 0L)) op(29_900, false, "Развлечения", "Кинопоиск", seg.minusDays(d), "lichnoe")
        op(50_000, false, "Развлечения", "Кино", seg.minusDays(10), "lichnoe")   // один раз — не подписка
        Podpiski.obnovit(c)
        ui.setContent { OazisTema { EkranPodpiski(Izmeneniya.nomer) } }
        ui.onNodeWithText("В месяц ≈ ${Summa.tekst(29_900)}").assertExists()
        ui.onNodeWithText("Кинопоиск").performClick()
        ui.onNodeWithText("Где отменить:").assertExists()
        // The cancel button has no visible label, so it is found as the last clickable node
        // matched with empty text.
        ui.onAllNodes(hasText("") and hasClickAction()).onLast().performClick()   // «Отменил» (надпись скрыта)
        ui.onNodeWithText("Вернуть").assertExists()
        // Cancelling keeps the record and marks it with a non-null otmenena. "Вернуть" then brings
        // the monthly total back.
        assertTrue(Podpiski.vse(c).single().otmenena != null)
        ui.onNodeWithText("Вернуть").performClick()
        ui.onNodeWithText("В месяц ≈ ${Summa.tekst(29_900)}").assertExists()
        ui.onNodeWithText("Добавить подписку").performClick()
        ui.onAllNodes(hasSetTextAction())[0].performTextReplacement("Спортзал")
        // The second field is the price in rubles: 1500 becomes 150_000 kopecks.
        ui.onAllNodes(hasSetTextAction())[1].performTextReplacement("1500")
        ui.onAllNodes(hasText("") and hasClickAction()).onLast().performClick()   // «Добавить» (надпись скрыта)
        // 29_900 + 150_000 = 179_900, so the restored subscription and the new one are both
        // counted.
        ui.onNodeWithText("В месяц ≈ ${Summa.tekst(179_900)}").assertExists()
        assertEquals(setOf("Кинопоиск", "Спортзал"), Podpiski.vse(c).map { it.imya }.toSet())
    }

    @Test fun kontragentyPoSlovamPlatelshchika() {
        op(5_000_000, true, "Доход ИП", "Выплата OSTROVOK.RU 123")
        op(500_000, true, "Доход ИП", "Перевод Петров П.")
        // The OSTROVOK commission is an expense, and the counterparty still shows "1 операций" for
        // 5_000_000, so only incoming payments are counted there.
        op(9_000, false, "Аренда", "OSTROVOK комиссия")
        ui.setContent { OazisTema { EkranKontragentov(Izmeneniya.nomer) } }
        k("${Summa.tekst(5_000_000)}, 1 операций")
        k("неопознанные поступления")
        ui.onNodeWithText("неопознанные поступления: ${Summa.tekst(500_000)}").assertExists()
        // неопознанное — к Авито: слово запоминается, поступление уходит к нему
        ui.onNodeWithText("${Summa.tekst(500_000)} · Перевод Петров П.").performClick()
        ui.onNodeWithText("Avito").performClick()
        k("${Summa.tekst(500_000)}, 1 операций")
        assertEquals("Avito", Kontragenty.uznat("Перевод Петров П.", Kontragenty.vse(c))?.imya)
        // новый контрагент вручную: узнаётся по своим словам
        k("+ добавить контрагента вручную")
        ui.onNodeWithText("+ добавить контрагента вручную").performClick()
        ui.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Гостиница Луч")
        // Several words are given, separated by commas. Matching "LUCH HOTEL" below shows the
        // comparison ignores case.
        ui.onNode(hasSetTextAction() and hasText("Слова в назначении платежа")).performTextReplacement("luch hotel, луч")
        ui.onNodeWithText("Сохранить").performClick()
        ui.onNodeWithText("Новый контрагент").assertDoesNotExist()
        assertEquals("Гостиница Луч", Kontragenty.uznat("Оплата LUCH HOTEL", Kontragenty.vse(c))?.imya)
    }

    @Test fun otchetKontragentaPrikrepitIOtkryt() {
        // Avito is expected to exist without being added by this test.
        val avito = Kontragenty.vse(c).first { it.imya == "Avito" }
        val f = File(c.cacheDir, "akt.xlsx").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4)) }
        val imya = Kontragenty.prikrepit(c, avito.uid, Uri.fromFile(f))
        ui.setContent { OazisTema { EkranKontragentov(Izmeneniya.nomer) } }
        ui.onNodeWithText("Avito").performClick()
        ui.onNodeWithText("📄 $imya").performClick()
        val i = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The file is opened through a content Uri whose path holds the counterparty uid and the
        // attachment name, with read permission granted to the viewer.
        assertEquals("content://ru.valrevia.dengi.fayly/dokumenty/otchety/${avito.uid}/$imya", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // отчёт с тем же именем ещё раз: своя копия, удаление одного не трогает файл другого
        val akt = Uri.parse("content://zagruzki/akt.xlsx")
        // The fake resolver reports the display name "akt.xlsx" and serves the local file's bytes,
        // so both attachments get the same name.
        shadowOf(c.contentResolver).setCursor(akt, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf("akt.xlsx"))) })
        shadowOf(c.contentResolver).registerInputStreamSupplier(akt) { f.inputStream() }
        repeat(2) { Kontragenty.prikrepit(c, avito.uid, akt) }
        // The destructuring needs at least two reports named akt.xlsx; deleting the first must
        // leave the second one's file on disk.
        val (pervyy, vtoroy) = Kontragenty.otchety(c, avito.uid).filter { it.imya == "akt.xlsx" }
        Kontragenty.udalitOtchet(c, pervyy)
        assertTrue(File(vtoroy.fayl).exists())
    }
}
