/*
 * Tests the "Ещё" screen: salary and business settings, the demo data, the subscription texts and
 * links, and sharing the app. Each test draws one block through Okna, types or taps, and then
 * reads back what was stored through Nastroyki, Biznes, Limity and similar objects, or through the
 * toast and the intent that was started. The trial test sets the first-launch time by hand and
 * checks how many days are left.
 */
package ru.valrevia.dengi

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.platform.LocalContext
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** «Ещё»: настройки зарплаты и ИП, пример, подписка, «Поделиться». */
@RunWith(RobolectricTestRunner::class)
class NastroykiTest {
    private val c: Context get() = ApplicationProvider.getApplicationContext()
    private val d get() = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    private fun est(t: String) = assertTrue("нет «$t» среди ${Okna.teksty()}", Okna.est(t))
    /**
     * Takes the next activity intent the application started, so each call reads a new one in
     * order.
     */
    private fun otkryto(): Intent = shadowOf(c as Application).nextStartedActivity

    @Test fun zarplataDniDohodOtkladyvayu() {
        Okna.pokazat { BlokZarplaty(LocalContext.current) }
        // Days typed in any order with words between them are stored sorted, as [5, 20].
        Okna.vvesti("Дни зарплаты", "20 и 5")
        Okna.vvesti("Доход за период", "60 000")
        Okna.vvesti("Что откладываю", "сколько-то")
        Okna.nazhat("Сохранить")
        assertEquals(listOf(5, 20), Nastroyki.dniZarplaty(c))
        // "60 000" becomes 6_000_000 in hundredths of a ruble, while text with no digits gives 0
        // for the saved amount.
        assertEquals(6_000_000L to 0L, Nastroyki.dohodPlan(c) to Nastroyki.kopit(c))
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast())
        assertTrue(Okna.teksty().contains("5, 20"))

        Okna.vvesti("Что откладываю", "10 000")
        Okna.nazhat("Сохранить")
        assertEquals(1_000_000L, Nastroyki.kopit(c))
        Okna.pokazat { BlokZarplaty(LocalContext.current) }
        // Drawing the block again shows the stored amounts without the spaces that were typed.
        assertTrue(Okna.teksty().containsAll(listOf("60000", "10000")))
    }

    @Test fun ipRezhimImyaTolkoLichnoePatent() {
        val a = Okna.pokazat { RazdelBiznesa() }
        assertFalse(Okna.est("Стоимость патента"))
        // The trailing space is trimmed before the name is stored.
        Okna.vvesti("Ваше имя и фамилия", "Петров Пётр Петрович ")
        assertEquals("Петров Пётр Петрович", Svoi.fio(c))

        Okna.nazhat(Rezhim.PATENT.nazvanie)
        assertEquals(Rezhim.PATENT, Biznes.rezhim(c))
        // Choosing the patent regime switches on separate business accounting, which also limits
        // the budget to personal spending.
        assertTrue(Biznes.otdelno(c) && Byudzhet.tolkoLichnoe)
        Okna.pereklyuchit(a)
        // The switch turns off both flags together.
        assertFalse(Biznes.otdelno(c) || Byudzhet.tolkoLichnoe)

        Okna.vvesti("Стоимость патента", "48 000")
        // Non-digit text after the number is ignored, so both entries give 4_800_000.
        Okna.vvesti("Стоимость патента", "48 000 руб")
        assertEquals(4_800_000L, Biznes.patentStoimost(c))

        Okna.nazhat(Rezhim.NET.nazvanie)
        assertFalse(Okna.est("Стоимость патента"))
        // Choosing no regime hides the patent field and clears both flags.
        assertFalse(Biznes.vkl(c) || Byudzhet.tolkoLichnoe)
    }

    @Test fun primerZapolnitIUbrat() {
        val baza = Baza.poluchit(c)
        // Example rows are counted by their istochnik, over every day from 2000 up to today.
        fun primer() = baza.zaDniVse(LocalDate.of(2000, 1, 1), LocalDate.now()).count { it.istochnik == Primer.ISTOCHNIK }
        baza.dobavit(Operaciya(summa = 30000, dohod = false, kategoriya = "Прочее", opisanie = "Моё",
            den = LocalDate.now(), istochnik = "ruchnoy"))
        Okna.pokazat { BlokPrimera() }
        Okna.nazhat("Показать пример")
        // The test only asks for more than 30 example rows, not an exact count.
        assertTrue(primer() > 30)
        est("Сейчас показан выдуманный пример")
        assertEquals(listOf(5, 20), Nastroyki.dniZarplaty(c))
        assertEquals(setOf("Отпуск", "Подушка"), Kopilki.vse(c).map { it.imya }.toSet())
        assertEquals(800_000L, Limity.vse(c)["Кафе и доставка"])

        Okna.nazhat("Убрать пример")
        assertEquals(0, primer())
        // Removing the example keeps the operation entered by hand, so exactly one row is left.
        assertEquals(1, baza.skolko())
        assertTrue(Kopilki.vse(c).isEmpty())
        assertTrue(Podpiski.vse(c, sSkrytymi = true).isEmpty())
        assertTrue(Limity.vse(c).isEmpty())
        est("Показать пример")
    }

    @Test fun dopolnitelnoPrivatnostPodpiskaPodelitsya() {
        Okna.pokazat { EkranEshche() }
        Okna.nazhat("Дополнительно")
        est("Ваши деньги — в телефоне"); est("Никакого сервера, аккаунта и облака нет")
        est("После ${Podpiska.PROBNYKH_DNEY} бесплатных дней")
        // Opening the screen records the first-launch time that the trial count starts from.
        assertTrue(d.getLong("pervyy_zapusk", 0) > 0)

        Okna.nazhat("Купить за ${Podpiska.CENA_MESYAC} ₽")
        assertEquals("В проверочной версии оплата не нужна", ShadowToast.getTextOfLatestToast())
        Okna.nazhat("Отменить автоплатежи")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("автопродления нет"))
        assertFalse(d.getBoolean("oplacheno", false))
        for ((knopka, adres) in listOf("Соглашение" to Podpiska.SOGLASHENIE, "Политика" to Podpiska.POLITIKA)) {
            Okna.nazhat(knopka)
            // Each button opens its address with ACTION_VIEW.
            otkryto().let { assertEquals(Intent.ACTION_VIEW to adres, it.action to it.dataString) }
        }

        // Ворота тестировщиков закрыты: только обычная версия по ссылке.
        Okna.nazhat("Поделиться")
        assertFalse(Okna.est("Тестовую — по приглашению"))
        Okna.nazhat("Обычную — по ссылке")
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does.
        val vnutri = otkryto().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, vnutri.action)
        assertTrue(vnutri.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Podelitsya.SSYLKA_OBYCHNAYA))
        // The menu closes once a choice has been made.
        assertFalse(Okna.est("Обычную — по ссылке"))
    }

    @Test fun probnyeDniSchitayutsyaOtPervogoZapuska() {
        assertEquals(Podpiska.PROBNYKH_DNEY, Podpiska.ostalosDney(c))
        // Milliseconds in one day.
        val den = 86_400_000L
        d.edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 2 * den - den / 2).commit()
        // Two and a half days after the first launch the test expects 3 days left.
        assertEquals(3, Podpiska.ostalosDney(c))
        d.edit().putLong("pervyy_zapusk", System.currentTimeMillis() - 30 * den).commit()
        // After 30 days the count is expected to be 0, not a negative number.
        assertEquals(0, Podpiska.ostalosDney(c))
    }
}
