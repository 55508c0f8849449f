package ru.valrevia.dengi

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Вкладка «celi»: копилки и долги друзьям — через экран EkranCeli, как его открывает вкладка.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CeliTest {
    @get:Rule val pravilo = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()

    @After fun zakryt() = Baza.zabyt()

    private fun ekran(): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .apply { setContent { EkranCeli(Izmeneniya.nomer) } }

    private fun vvesti(pole: String, tekst: String) = pravilo.onNodeWithText(pole).performTextInput(tekst)

    @Test
    fun kopilka_zavesti_polozhit_snyat_zakryt() {
        ekran()
        pravilo.onNodeWithText("+ Копилка").performClick()
        vvesti("Название", "Отпуск")
        vvesti("Цель, ₽ (необязательно)", "120000")
        // Срок — платформенный выбор даты: через полгода
        pravilo.onNodeWithText("Срок (необязательно)").performClick()
        val srok = LocalDate.now().plusMonths(6)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(srok.year, srok.monthValue - 1, srok.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        pravilo.onNodeWithText("Сохранить").performClick()
        val k = Kopilki.vse(c).single()
        assertEquals(listOf("Отпуск", 12_000_000L, srok), listOf(k.imya, k.cel, k.srok))

        pravilo.onNodeWithText("Отпуск", substring = true).performClick()
        vvesti("Сумма, ₽", "5000")
        pravilo.onNodeWithText("Положить").performClick()
        pravilo.onNodeWithText("Отпуск", substring = true).performClick()
        vvesti("Сумма, ₽", "2000")
        pravilo.onNodeWithText("Снять").performClick()
        val posle = Kopilki.vse(c).single()
        assertEquals(300_000L, posle.nakopleno)
        // карточка: накоплено из цели и сколько откладывать в месяц к сроку
        pravilo.onNodeWithText(Summa.tekst(300_000) + " / " + Summa.tekst(12_000_000)).assertExists()
        pravilo.onNodeWithText("откладывать ~${Summa.tekst(Kopilki.vMesyac(posle, LocalDate.now())!!)} в месяц", substring = true)
            .assertExists()

        pravilo.onNodeWithText("Отпуск", substring = true).performClick()
        pravilo.onNodeWithText("Удалить").performClick()
        pravilo.onNodeWithText("Да, удалить").performClick()
        assertTrue(Kopilki.vse(c).isEmpty())
        pravilo.onNodeWithText("Завести копилку «Подушка»").assertExists()
    }

    @Test
    fun kopilka_pravila_summy_i_plana() {
        val id = Kopilki.dobavit(c, "Машина", 100_000, LocalDate.now().minusDays(3))
        Kopilki.polozhit(c, id, 30_000)
        Kopilki.polozhit(c, id, -50_000)   // снять больше, чем есть: ниже нуля не уходит
        val k = Kopilki.vse(c).single()
        assertEquals(0L, k.nakopleno)
        assertEquals(100_000L, Kopilki.vMesyac(k, LocalDate.now()))           // срок прошёл — весь остаток сразу
        assertNull(Kopilki.vMesyac(k.copy(srok = null), LocalDate.now()))       // без срока плана нет
        assertNull(Kopilki.vMesyac(k.copy(nakopleno = 100_000), LocalDate.now())) // уже собрано
    }

    @Test
    fun dolg_zapisat_napomnit_zakryt() {
        val a = ekran()
        pravilo.onNode(hasScrollAction()).performScrollToNode(hasText("+ Долг"))
        pravilo.onNodeWithText("+ Долг").performClick()
        vvesti("Кто", "Саша")
        vvesti("Сумма", "3000")
        vvesti("За что (необязательно)", "за билеты")
        pravilo.onNodeWithText("Сохранить").performClick()
        pravilo.onNodeWithText("Саша → вам").assertExists()
        pravilo.onNodeWithText("Вам должны ${Summa.tekst(300_000)} · вы должны ${Summa.tekst(0)}").assertExists()

        pravilo.onNodeWithText("↗").performClick()
        val otpravka = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, otpravka.action)
        @Suppress("DEPRECATION")
        val tekst = (otpravka.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(tekst, tekst.startsWith("Привет! Напоминаю про ${Summa.tekst(300_000)} за билеты."))

        pravilo.onNodeWithText("✓").performClick()
        assertTrue(Dolgi.vse(c).isEmpty())
        assertEquals("Саша", Dolgi.vse(c, otkrytye = false).single().kto)
    }

    @Test
    fun dolg_zakryvaetsya_kogda_prishli_dengi() {
        Dolgi.dobavit(c, "Саша", 300_000, true, "за билеты")
        Dolgi.dobavit(c, "Лена", 50_000, false, "")
        fun prishlo(summa: Long, ot: String, dohod: Boolean = true) = Dolgi.sverit(c,
            Operaciya(summa = summa, dohod = dohod, kategoriya = "Переводы", opisanie = ot, den = LocalDate.now()))
        prishlo(250_000, "Саша П.")                  // другая сумма
        prishlo(300_000, "Саша П.", dohod = false)   // трата, не приход
        prishlo(50_000, "Лена К.")                   // это я должен Лене
        prishlo(300_000, "Маша П.")                  // не тот человек
        assertEquals(2, Dolgi.vse(c).size)

        prishlo(300_000, "САША П.")
        assertEquals(listOf("Лена"), Dolgi.vse(c).map { it.kto })
        val nm = c.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getString("android.title") == "🤝 Саша вернул(а) долг"
        })
    }
}
