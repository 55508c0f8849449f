package ru.valrevia.dengi

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
class TodayDbgTest {
    @get:Rule val pravilo = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()
    private fun op(uid: String) = Operaciya(id = 5, summa = 64_000, dohod = false, kategoriya = "Транспорт",
            opisanie = "Яндекс Такси", den = LocalDate.now(), istochnik = "push", bank = "Т-Банк", sostoyanie = "podtverdit", uid = uid)
    private fun go(body: @androidx.compose.runtime.Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { OazisTema { body() } }
        pravilo.onNodeWithText("X", substring = true).assertDoesNotExist()
    }
    @Test fun d_sUid() = go { OknoOperacii(op("u1"), false, {}, {}, {}) }
    @Test fun e_glavnaya() { Robolectric.buildActivity(GlavnayaActivity::class.java).setup().get().setContent { OazisTema { OknoOperacii(op("u1"), false, {}, {}, {}) } }
        pravilo.onNodeWithText("X", substring = true).assertDoesNotExist() }
    @Test fun f_glavnayaBez() { Robolectric.buildActivity(GlavnayaActivity::class.java).setup().get().setContent { OazisTema { OknoOperacii(op(""), false, {}, {}, {}) } }
        pravilo.onNodeWithText("X", substring = true).assertDoesNotExist() }
    @Test fun g_ekran() {
        val id = Baza.poluchit(c).dobavit(op("").copy(id = 0))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { OazisTema { EkranSegodnya(Izmeneniya.nomer) } }
        pravilo.onNodeWithText("Проверьте (1)", substring = true).assertExists()
        pravilo.onNodeWithText("Яндекс Такси", substring = true).performClick()
        pravilo.onNodeWithText("Из банка: верно?").assertExists()
    }
    @Test fun a_bezUid() = go { OknoOperacii(op(""), false, {}, {}, {}) }
    @Test fun b_blokCheka() = go { BlokCheka(op("u1")) }
    @Test fun c_blokPodrobno() = go { BlokPodrobno(op("u1"), {}) }
}
