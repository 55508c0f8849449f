package ru.valrevia.dengi

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class FrameTest {
    @get:Rule val pravilo = createEmptyComposeRule()

    @Test
    fun proba() {
        val a = Robolectric.buildActivity(GlavnayaActivity::class.java).setup().get()
        a.setContent { OazisTema { Ekran(Izmeneniya.nomer) } }
        for (t in listOf("Сегодня", "Итоги", "Проекты и ИП", "Ещё")) {
            pravilo.onNode(isSelectable() and hasText(t)).performClick()
            pravilo.waitForIdle()
            println("=== $t\n" + pravilo.onRoot().printToString(maxDepth = 30).lines().filter { "Text" in it }.take(25).joinToString("\n"))
        }
    }
}
