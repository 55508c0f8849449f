/*
 * Tests the voice settings: the question-answering mode picked in the voice section, and the
 * hands-free assistant that runs as a microphone service. The first test drives the settings
 * screen with the permissions granted, starts the service with the intent the screen produced, and
 * checks its foreground notification. It then sends the notification's "stop" action and checks
 * the service shuts down. The second test starts the service with no microphone permission and
 * expects it to stop on its own without ever showing a notification.
 */
package ru.valrevia.dengi

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Настройки голоса: режим «на что?» и помощник без рук (служба с микрофоном, уведомление 77).
@RunWith(RobolectricTestRunner::class)
class GolosNastroykiTest {
    /**
     * Robolectric gives each test a fresh application, so permissions granted in one test do not
     * carry over to the next.
     */
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read on every access, so it always sees what the screen has just committed to the "dengi"
     * preferences.
     */
    private val d get() = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    @Test
    fun rezhim_i_pomoshchnik_vklyuchit_vyklyuchit() {
        // The shadow is needed both to grant permissions and to read back the services the app
        // started or stopped.
        val app = shadowOf(c as Application)
        app.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Kept because Okna.pereklyuchit needs the activity to find the assistant's switch.
        val a = Okna.pokazat { RazdelGolosa() }
        Okna.nazhat("Всегда")
        assertEquals("vsegda", d.getString("vopros_golosom", null))
        assertEquals(Vopros.VSEGDA, Vopros.rezhim(c))

        // Turning the switch on both stores the flag that vklyuchen reads and starts the service,
        // so the next started service must be Pomoshchnik.
        Okna.pereklyuchit(a)
        assertTrue(Pomoshchnik.vklyuchen(c))
        val zapusk = app.nextStartedService
        assertEquals(Pomoshchnik::class.java.name, zapusk.component!!.className)

        // The service is built from the same intent the switch sent, so it runs the real start
        // path; 1 is the start id.
        val sl = Robolectric.buildService(Pomoshchnik::class.java, zapusk).create().startCommand(0, 1)
        val nm = c.getSystemService(NotificationManager::class.java)!!
        // 0 would mean startForeground was never called, which is what the test without
        // permissions expects.
        assertEquals(77, shadowOf(sl.get()).lastForegroundNotificationId)
        assertEquals("pomoshchnik", shadowOf(nm).getNotification(77)!!.channelId)
        assertTrue(Pomoshchnik.rabotaet)

        // «Выключить» из уведомления
        sl.withIntent(Intent(c, Pomoshchnik::class.java).setAction("stop")).startCommand(0, 2)
        // Stopping from the notification clears the stored flag as well as ending the service, so
        // the switch stays off afterwards.
        assertFalse(Pomoshchnik.vklyuchen(c))
        assertEquals(Pomoshchnik::class.java.name, app.nextStoppedService.component!!.className)
        sl.destroy()
        assertFalse(Pomoshchnik.rabotaet)
    }

    @Test
    fun bez_mikrofona_sluzhba_ostanavlivaetsya() {
        // No permissions are granted here, so RECORD_AUDIO is missing when the service starts.
        val sl = Robolectric.buildService(Pomoshchnik::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(sl).isStoppedBySelf)
        assertEquals(0, shadowOf(sl).lastForegroundNotificationId)
        assertFalse(Pomoshchnik.rabotaet)
    }
}
