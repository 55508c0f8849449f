package ru.valrevia.dengi

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProbaFrameTest {
    @get:Rule val pravilo = createEmptyComposeRule()
    private fun p(v: String) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { OazisTema { Ekran(Izmeneniya.nomer, v) } }
        pravilo.waitForIdle()
        for (i in 1..5) {
            pravilo.mainClock.advanceTimeBy(200)
            val t = System.currentTimeMillis()
            try { pravilo.waitForIdle(); println("$v $i idle ${System.currentTimeMillis() - t}") } catch (e: Throwable) { println("$v $i LOOP"); return }
        }
    }
    @Test fun e() = p("eshche")
    @Test fun m() = p("mesyac")
    @Test fun s() = p("segodnya")
}
