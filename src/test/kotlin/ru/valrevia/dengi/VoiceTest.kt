/*
 * Checks voice features under Robolectric: the microphone button on the Today screen, starting
 * voice from a widget intent, the confirmation window for a bank record, and speech during a call.
 * Microphone access is simulated by granting RECORD_AUDIO and feeding the shadow AudioRecord.
 * Because recognition and state changes happen off the main thread, tests poll with zhdat,
 * draining the main looper and pushing snapshot notifications between checks. After each test,
 * voice is cancelled, background work is awaited and the audio source is cleared.
 */
package ru.valrevia.dengi

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

// Голос со стандином sherpa-onnx: микрофон на «Сегодня», голос с виджета, «Верно?» голосом, речь.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class VoiceTest {
    @get:Rule val pravilo = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()

    private fun mikrofon() {
        // Without this grant the flows stop at a permission prompt, as the widget and confirmation
        // tests rely on.
        shadowOf(c as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // микрофон отдаёт тишину в темпе живого: 100 мс звука за 100 мс
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, o: Int, n: Int, b: Boolean): Int { Thread.sleep(100); return n }
        })
    }

    @After fun stop() { Golos.otmenit(); Okna.dozhdatsyaFona(); ShadowAudioRecord.clearSource() }

    /**
     * Drains work posted to the main thread, then pushes Compose snapshot changes made on other
     * threads so the UI sees them.
     */
    private fun pokoy() { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications() }

    /**
     * Uses fetchSemanticsNodes instead of an assertion, so it returns false rather than throwing.
     */
    private fun est(t: String) = pravilo.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun zhdat(opis: String, usl: () -> Boolean) {
        // Up to 400 checks 25 ms apart, about ten seconds plus idling time, before the test fails.
        repeat(400) { pokoy(); if (usl()) return; Thread.sleep(25) }
        fail("не дождался: $opis")
    }

    @Test
    fun mikrofon_pustoy_rezultat_bez_chernovika() {
        mikrofon()
        // The record count before the test, to prove that the empty result adds nothing.
        val bylo = Baza.poluchit(c).skolko()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { OazisTema { Ekran(Izmeneniya.nomer) } }
        // Voice is prepared explicitly and must reach GOTOV before the button is tapped.
        Golos.podgotovit(c)
        zhdat("GOTOV") { Golos.sostoyanie == Golos.Sostoyanie.GOTOV }
        pravilo.onNodeWithText("🎤").performClick()
        zhdat("слушаю") { est("Слушаю… скажите и нажмите ■") }
        // About three 100 ms reads of silence before stopping.
        Thread.sleep(300)
        pravilo.onNodeWithText("■").performClick()
        // подсказка встаёт в ленту под строкой ввода
        zhdat("подсказка") {
            // Scrolling throws until the hint exists, so runCatching turns the throw into a
            // condition that can be retried.
            runCatching { pravilo.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Ничего не услышал", substring = true)) }.isSuccess
        }
        assertFalse(est("Проверьте и запишите"))
        assertEquals(bylo, Baza.poluchit(c).skolko())
    }

    @Test
    fun golos_s_vidzheta_tolko_s_mikrofonom() {
        // The widget intent asks for voice; this first launch has no microphone permission.
        val i = Vidzhet.otkryt(c, golos = true)
        Robolectric.buildActivity(GlavnayaActivity::class.java, i).setup()
        zhdat("готов") { Golos.sostoyanie == Golos.Sostoyanie.GOTOV }
        // Without permission, voice becomes ready but does not start listening.
        assertNotEquals(Golos.Sostoyanie.SLUSHAYU, Golos.sostoyanie)
        mikrofon()
        // The same intent after granting the microphone now starts listening.
        Robolectric.buildActivity(GlavnayaActivity::class.java, i).setup()
        zhdat("слушает") { Golos.sostoyanie == Golos.Sostoyanie.SLUSHAYU }
    }

    @Test
    fun otvet_tolko_dlya_zhdushchey_podtverzhdeniya() {
        val baza = Baza.poluchit(c)
        val zhdet = baza.dobavit(Operaciya(summa = 29000, dohod = false, kategoriya = "Кафе", opisanie = "Шоколадница",
            den = LocalDate.now(), bank = "Сбер", sostoyanie = "podtverdit"))
        val gotova = baza.dobavit(Operaciya(summa = 5000, dohod = false, kategoriya = "Такси", opisanie = "Яндекс",
            den = LocalDate.now(), sostoyanie = "ok"))
        fun otkryt(id: Long) = Robolectric.buildActivity(OtvetActivity::class.java,
            Intent(c, OtvetActivity::class.java).putExtra("id", id)).setup().get()
        // A record that is already ok makes the window finish at once.
        assertTrue(otkryt(gotova).isFinishing)
        val a = otkryt(zhdet)
        assertFalse(a.isFinishing)
        // A record awaiting confirmation shows its category and asks for microphone permission,
        // which this test never grants.
        zhdat("окно") { est("✓ Кафе") && est("Разрешите микрофон") }
    }

    @Test
    fun rech_molchit_vo_vremya_zvonka() {
        // данные голоса уже скопированы (как после первого запуска)
        File(c.filesDir, "golos-v1/espeak-ng-data/ru_dict").apply { parentFile!!.mkdirs(); writeText("-") }
        // Apart from the data file, the in-call audio mode is the only condition set, so the false
        // result comes from the call.
        c.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_CALL
        assertFalse(Rech.skazat(c, "Ozon 250"))
    }
}
