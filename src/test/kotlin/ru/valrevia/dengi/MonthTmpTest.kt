package ru.valrevia.dengi

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MonthTmpTest {
    @get:Rule val pravilo = createEmptyComposeRule()
    @Test fun a_okno() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { OknoLimita("Продукты") {} }
        pravilo.onNodeWithText("Сумма, ₽").performTextInput("400")
        println("STEPA")
    }
    @Test fun b_dialog() {
        val c = ApplicationProvider.getApplicationContext<android.content.Context>()
        Baza.poluchit(c).dobavit(Operaciya(summa = 50000, dohod = false, kategoriya = "Продукты", opisanie = "Магазин", den = LocalDate.now()))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { EkranMesyac(Izmeneniya.nomer) }
        pravilo.onNodeWithText("▸ ${Kategorii.emoji("Продукты")} Продукты").performClick()
        pravilo.onNodeWithText("Поставить лимит на месяц").performClick()
        println("STEP3")
        pravilo.onNodeWithText("Сумма, ₽").performTextInput("400")
        println("STEP4")
        pravilo.onNodeWithText("Отмена").performClick()
        println("STEP5")
        Baza.zabyt()
    }
}
