/*
 * Tests how outside events turn into records and notifications: bank push notifications, bank SMS,
 * the confirm and not-mine buttons, limit warnings and the two alarms. Push and SMS go into Priem,
 * and their outcome is checked through the debug log in the "dengi_otladka" preferences. The
 * button test takes the PendingIntent straight from the posted notification and hands it to
 * DeystviePriemnik. The alarm tests broadcast to BudilnikPriemnik, then poll with dozhdatsya until
 * its worker thread has rescheduled the alarm.
 */
package ru.valrevia.dengi

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(c.getSystemService(NotificationManager::class.java))
    /**
     * The "bank" entry holds the text log of incoming bank messages, and an empty string means
     * nothing was logged.
     */
    private fun zhurnal() = c.getSharedPreferences("dengi_otladka", 0).getString("bank", "") ?: ""
    /**
     * Titles of every posted notification, for checking which warnings are showing.
     */
    private fun zagolovki() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    /**
     * A pending push-sourced expense in the "podtverdit" state, the state the confirm buttons act
     * on.
     */
    private fun ozhidaet(summa: Long) = Operaciya(summa = summa, dohod = false, kategoriya = "Продукты",
        opisanie = "Пятёрочка", den = LocalDate.now(), istochnik = "push", sostoyanie = "podtverdit")

    @Test fun pushBankaIdetVPriemIZhurnal() {
        val n = Notification.Builder(c, "x").setContentTitle("Покупка").setContentText("Оплата 250 ₽ в PYATEROCHKA").build()
        val sbn = StatusBarNotification("com.yandex.bank", "com.yandex.bank", 1, null, 0, 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis())
        // The listener service is built but never bound; its callback is called directly with the
        // notification.
        Robolectric.buildService(BankSlushatel::class.java).get().onNotificationPosted(sbn)
        // Шаблоны Banki.kt пусты (скрытые строки), и код относит такое сообщение к «не операциям».
        assertEquals("не операция (отказ/код/реклама)", Priem.poslednyayaPrichina())
        assertTrue(zhurnal(), zhurnal().contains("Яндекс Банк/push → не операция"))
        assertEquals(0, Baza.poluchit(c).skolko())
        assertTrue(nm.allNotifications.isEmpty())
    }

    /** СМС-DELIVER (3GPP, UCS-2) от короткого номера. */
    private fun sms(ot: String, tekst: String): Intent {
        // Sender digits are swapped in pairs, with F padding an odd length: "900" becomes "900F",
        // giving bytes 0x09 and 0xF0.
        val cifry = (if (ot.length % 2 == 1) ot + "F" else ot).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val telo = tekst.toByteArray(Charsets.UTF_16BE)
        // Data coding 0x08 marks the body as UCS-2, which is why the text is encoded as UTF-16BE
        // and prefixed with its byte length.
        val pdu = byteArrayOf(0, 0x04, ot.length.toByte(), 0x81.toByte()) + cifry + byteArrayOf(0, 0x08) +
            byteArrayOf(0x62, 0x21, 0x61, 0x21, 0, 0, 0) + byteArrayOf(telo.size.toByte()) + telo
        // Besides the PDU and its format, the intent carries the subscription extras that the
        // platform SMS parser reads.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
            .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 0).putExtra("subscription", 0)
    }

    @Test fun smsTolkoPriVklyuchennomSmsVkl() {
        // With SMS turned off the receiver returns before logging anything, so the log stays
        // empty.
        Nastroyki.zapisatSms(c, false)
        SmsBankov().onReceive(c, sms("900", "Покупка 250р"))
        assertEquals("", zhurnal())
        Nastroyki.zapisatSms(c, true)
        SmsBankov().onReceive(c, sms("900", "Покупка 250р"))
        // У «900» имя банка в Banki.kt скрыто (пустое) — в журнале «/sms».
        assertTrue(zhurnal(), zhurnal().contains("/sms → "))
    }

    @Test fun vernoPodtverzhdaetNeMoeSkryvaetLimitPreduprezhdaet() {
        shadowOf(c as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A limit of 100_000, which is 1000 ₽, for groceries.
        Limity.zapisat(c, "Продукты", 100_000)
        val baza = Baza.poluchit(c)
        val id = baza.dobavit(ozhidaet(90_000))
        // Posts the "Верно?" question for the pending expense, with three buttons in the order
        // checked below.
        Uvedomleniya.proverte(c, baza.odna(id)!!)
        val vopros = nm.allNotifications.single()
        assertEquals(listOf("Верно", "Не моё", "🎤 Голосом"), vopros.actions.map { it.title.toString() })
        // Нажатие «Верно» — тот самый PendingIntent из уведомления.
        DeystviePriemnik().onReceive(c, shadowOf(vopros.actions[0].actionIntent).savedIntent)
        // Confirming switches the state to "ok" and runs the limit check.
        assertEquals("ok", baza.odna(id)!!.sostoyanie)
        // Uchet.posle → Limity.proverit: 900 из 1000 ₽ — граница 80 %; «Верно?» снято.
        assertEquals(1, zagolovki().size)
        assertTrue(zagolovki().toString(), zagolovki()[0].contains("Лимит «Продукты»"))

        val id2 = baza.dobavit(ozhidaet(5_000))
        // The same action can come as a bare intent with the operation id in "id".
        DeystviePriemnik().onReceive(c, Intent("ru.valrevia.dengi.NE_MOE").putExtra("id", id2))
        assertEquals("skryto", baza.odna(id2)!!.sostoyanie)
        // Скрытая трата в лимит не идёт, новых уведомлений нет.
        assertEquals(1, nm.allNotifications.size)
    }

    @Test fun budilnikPodpiskiStavitSleduyushchiy() {
        // Проверка обновлений — на этот же компьютер, не наружу.
        c.getSharedPreferences("dengi", 0).edit().putString("obnovlenie_adres", "http://127.0.0.1:9/").commit()
        c.sendBroadcast(Intent(c, BudilnikPriemnik::class.java).setAction(Budilniki.PODPISKI))
        shadowOf(Looper.getMainLooper()).idle()
        val am = shadowOf(c.getSystemService(AlarmManager::class.java))
        // Alarms are matched by the action of their saved PendingIntent, since other alarms may
        // also be set.
        fun podpiski() = am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == Budilniki.PODPISKI }
        dozhdatsya { podpiski().isNotEmpty() }
        // The expected trigger time is the next CHAS_PODPISKI hour, converted to epoch
        // milliseconds in the device time zone.
        val zavtraIliSegodnya = Budilniki.blizhayshiy(Budilniki.CHAS_PODPISKI)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(zavtraIliSegodnya, podpiski().single().triggerAtTime)
        // Only the subscription alarm is set again, not the SOVET one.
        assertFalse(am.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == Budilniki.SOVET })
    }

    /** Приёмник будильника работает в своём потоке. */
    private fun dozhdatsya(uslovie: () -> Boolean) {
        // Waits at most 20 s; on timeout it returns quietly, and the asserts that follow then
        // fail.
        val srok = System.currentTimeMillis() + 20_000
        // Idling the main looper lets work the receiver posts there run between checks.
        while (!uslovie() && System.currentTimeMillis() < srok) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test fun budilnikNapominaniyaShletIPerenosit() {
        // One minute from now, so the first run time is set within the next minute.
        val vremya = java.time.LocalTime.now().plusMinutes(1).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
        Napominaniya.dobavit(c, Napominanie(0, "", "Продлить ОСАГО", "den", 0, vremya, 0))
        // The planned time, in epoch milliseconds, before the alarm fires.
        val sled = Napominaniya.vse(c).single().sled
        c.sendBroadcast(Intent(c, BudilnikPriemnik::class.java).setAction(Budilniki.NAPOMINANIE))
        shadowOf(Looper.getMainLooper()).idle()
        // The reminder firing is seen as a change in its next time.
        dozhdatsya { Napominaniya.vse(c).single().sled != sled }
        assertEquals(listOf("⏰ Продлить ОСАГО"), zagolovki())
        // Следующее — через сутки, и будильник стоит на него.
        assertEquals(sled + 86_400_000L, Napominaniya.vse(c).single().sled)
        val am = shadowOf(c.getSystemService(AlarmManager::class.java))
        // The new alarm may be set a little after the time changes, so this waits for it
        // separately.
        dozhdatsya { am.scheduledAlarms.any { it.triggerAtTime == sled + 86_400_000L } }
        assertTrue(am.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == Budilniki.NAPOMINANIE &&
            it.triggerAtTime == sled + 86_400_000L })
    }
}
