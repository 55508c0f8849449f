/*
 * Exercises family sharing between two simulated phones. They share one process but keep separate
 * databases and preferences, and they talk through a local SemyaRelay that is started before each
 * test. The helper na switches the active phone. It first waits for the previous phone's
 * background exchange, then restarts Semya for the new phone and reopens Baza under the Semya
 * lock, so tests call na before touching a phone's data. The tests cover joining by QR text,
 * authorship and deletion travelling between phones, an unreachable relay, a malformed record and
 * the family screen.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.SemyaRelay
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class SemyaTest {
    /** Отдельный «телефон»: своя база и свои настройки в одном приложении. */
    private class Telefon(base: Context, val imya: String) : ContextWrapper(base) {
        /**
         * Returning itself keeps code that asks for the application context on this phone's own
         * files.
         */
        override fun getApplicationContext(): Context = this
        /**
         * Database and preference names get the phone name as a prefix, so phones a and b never
         * open the same file.
         */
        override fun getDatabasePath(name: String): File = super.getDatabasePath("$imya-$name")
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$imya-$name", mode)
    }

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val a = Telefon(app, "a")
    private val b = Telefon(app, "b")
    private lateinit var relay: SemyaRelay

    @Before fun relay() {
        // Each phone is pointed at the fresh relay address before any family call.
        relay = SemyaRelay().zapustit()
        for (t in listOf(a, b)) t.getSharedPreferences("dengi_semya", 0).edit().putString("relay", relay.adres).commit()
    }

    @After fun stop() {
        // Семья не должна пережить тест: иначе izmenilos() будил бы обмен в чужих тестах.
        for (t in listOf(a, b, app)) if (Semya.vklyuchena(t)) Semya.vyyti(t, false)
        relay.ostanovit(); Okna.dozhdatsyaFona(); Baza.zabyt()
    }

    /**
     * The phone last made active by na; it is null until the first switch.
     */
    private var seychas: Telefon? = null

    /** Дождаться фонового обмена этого телефона и перейти на [t] (под замком Semya, чтобы обмен не шёл посередине). */
    private fun na(t: Telefon): Baza {
        seychas?.let {
            var gotovo = false
            // Busy-waits until the callback fires, draining the main looper every 10 ms so work
            // posted there can finish.
            Semya.sinhrFon(it) { gotovo = true }
            while (!gotovo) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        }
        seychas = t
        // Baza.zabyt drops the cached instance so that poluchit opens the new phone's database;
        // doing this under synchronized(Semya) keeps an exchange from running in the middle of the
        // switch.
        return synchronized(Semya) { Semya.zapusk(t); Baza.zabyt(); Baza.poluchit(t) }
    }

    private fun op(summa: Long, opisanie: String) = Operaciya(summa = summa, dohod = false,
        kategoriya = "Продукты", opisanie = opisanie, den = LocalDate.now())

    @Test fun dvaTelefonaCherezRelay() {
        var baza = na(a)
        baza.dobavit(op(50_000, "Пятёрочка"))
        Semya.sozdat(a, "Аня")
        val kod = Semya.tekstQr(a)!!
        // The QR text is the prefix followed by 26 characters.
        assertEquals(26, kod.removePrefix("DENGI-SEMYA:").length)
        Semya.sinhr(a)

        baza = na(b)
        baza.dobavit(op(12_000, "Аптека"))
        // A truncated code is refused before the real one is accepted.
        assertFalse(Semya.prisoedinitsya(b, "DENGI-SEMYA:ABC", "Боря"))
        assertTrue(Semya.prisoedinitsya(b, kod, "Боря"))
        Semya.sinhr(b)
        assertEquals(0, Semya.oshibka(b))
        // Only the other member is listed: b sees Аня, not itself.
        assertEquals(listOf("Аня"), Semya.uchastniki(b).values.toList())
        val ot = baza.poslednie().single { it.opisanie == "Пятёрочка" }
        assertEquals("Аня", ot.avtor)

        // Switching back to a first waits for b's background exchange, so a's sync sees b's data.
        baza = na(a)
        Semya.sinhr(a)
        assertEquals(listOf("Боря"), Semya.uchastniki(a).values.toList())
        assertEquals("Боря", baza.poslednie().single { it.opisanie == "Аптека" }.avtor)
        // Своя запись у себя — без автора, даже пройдя через семью.
        assertEquals("", baza.poslednie().single { it.opisanie == "Пятёрочка" }.avtor)
        // Deleting the shared record on a has to remove it on b once both sides sync.
        baza.udalit(baza.poslednie().single { it.opisanie == "Пятёрочка" }.id)
        Semya.sinhr(a)

        baza = na(b)
        Semya.sinhr(b)
        assertTrue(baza.poslednie().none { it.opisanie == "Пятёрочка" })
        assertNotEquals(0L, Semya.posledniyObmen(b))

        // «Только свои» в итогах: записи Ани не видны, пока выключен взгляд на всю семью.
        baza.dobavit(op(7_000, "Кофе").copy(avtor = "Аня"))
        Semya.zapisatVsyaSemya(b, false)
        // With the whole-family view off, only the phone's own records, those with an empty
        // author, are listed.
        assertTrue(baza.poslednie().all { it.avtor == "" })
        Semya.zapisatVsyaSemya(b, true)

        // Leaving with zabyt = true drops family data: the QR text is gone, and of b's records
        // only its own Аптека remains, so both records by Аня disappear.
        Semya.vyyti(b, zabyt = true)
        assertNull(Semya.tekstQr(b))
        assertEquals(listOf("Аптека"), baza.poslednie().map { it.opisanie })
    }

    @Test fun relayNedostupenOshibka() {
        na(a)
        Semya.sozdat(a, "Аня")
        // The second na waits out the exchange started by creating the family, before the relay is
        // stopped.
        na(a)
        relay.ostanovit()
        Semya.sinhr(a)
        // Any nonzero error code passes; the exact value is not checked.
        assertNotEquals(0, Semya.oshibka(a))
    }

    @Test fun zapisBezPoleyNeOstanavlivaetObmen() {
        na(a)
        Semya.sozdat(a, "Аня")
        na(a)
        // запись другой версии: «op» без суммы и с датой не в ISO — её закрывают ключом семьи
        val kod = Semya.tekstQr(a)!!.removePrefix("DENGI-SEMYA:")
        // Reflection reaches Semya's private helpers by name and parameter types, so renaming them
        // breaks this test.
        fun m(imya: String, vararg t: Class<*>) = Semya::class.java.getDeclaredMethod(imya, *t).apply { isAccessible = true }
        // Encrypts a record of type op that has no sum and a non-ISO day, using the key derived
        // from the code.
        val stroka = m("zakryt", SecretKeySpec::class.java, JSONObject::class.java).invoke(Semya,
            m("klyuch", String::class.java).invoke(Semya, kod), JSONObject().put("tip", "op").put("den", "вчера"))
        val s = URL("${relay.adres}/semya/${m("semyaId", String::class.java).invoke(Semya, kod)}").openConnection() as HttpURLConnection
        // The X-Ot header names b as the sender.
        s.requestMethod = "POST"; s.doOutput = true; s.setRequestProperty("X-Ot", "b")
        s.outputStream.use { it.write((stroka as String).toByteArray()) }
        assertEquals(200, s.responseCode)
        Semya.sinhr(a)
        // The exchange must pass over the bad record without setting an error.
        assertEquals(0, Semya.oshibka(a))
    }

    // --- экран RazdelSemi: узлы всех окон (и диалогов) ---
    private fun tekst(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).joinToString { it.text }
    /**
     * True when the node or any node under it, as given by Okna.vniz, contains t.
     */
    private fun s(n: SemanticsNode, t: String) = Okna.vniz(n).any { tekst(it).contains(t) }

    @Test fun ekranSozdatSemyuPokazyvaetKodIQr() {
        // This test uses the plain application context, so its relay setting is written there.
        app.getSharedPreferences("dengi_semya", 0).edit().putString("relay", relay.adres).commit()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { OazisTema { RazdelSemi() } }
        Okna.idle()
        // Takes the first editable node whose subtree mentions the name label and sets its text
        // directly through the semantics action.
        Okna.uzly().first { it.config.contains(SemanticsActions.SetText) && s(it, "Ваше имя") }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Аня"))
        Okna.idle()
        // Several nested clickable nodes contain the label; minBy on subtree size picks the
        // innermost one.
        Okna.uzly().filter { it.config.contains(SemanticsActions.OnClick) && s(it, "Создать семью") }.minBy { Okna.vniz(it).size }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Okna.idle()
        // The code shown on screen must equal the stored QR text with its prefix removed.
        val kod = Semya.tekstQr(app)!!.removePrefix("DENGI-SEMYA:")
        assertTrue(Okna.uzly().any { tekst(it) == kod })
        assertTrue(Okna.uzly().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("QR семьи") == true })
        assertEquals("Аня", Semya.imya(app))
    }
}
