/*
 * Runs the rental features end to end against the real Baza, Proekty and Arenda calls, and drives
 * screens through the Okna helper from CeliTest. Each test sets up projects and operations, then
 * checks what Arenda.primenit or Arenda.napomnit assigned or notified, or what BlokArendyItem
 * shows. Amounts are in hundredths of a ruble, so typing 5000 on screen is expected to read back
 * as Summa.tekst(500_000). Dates count from today, except in the long-term test, which pins a
 * fixed day so the payment-day arithmetic stays stable.
 */
package ru.valrevia.dengi

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Аренда квартир: сверка броней с оплатами, выплаты площадок, документы, долгосрок, слияние дублей
// (экран — через Okna из CeliTest).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ArendaTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, not a stored value, so every access goes through Baza.poluchit and no test keeps a
     * Baza across Baza.zabyt.
     */
    private val baza get() = Baza.poluchit(c)
    private val seg = LocalDate.now()

    /**
     * Background work must finish first: per Okna.dozhdatsyaFona, work that reaches the database
     * after zabyt would reopen it with this test's context.
     */
    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    /**
     * Inserts an operation and reads it back by the id that dobavit returns. The !! fails the test
     * if the row is missing. By default the operation is an income in "Переводы" with no project.
     */
    private fun dohod(s: Long, opis: String, den: LocalDate, kat: String = "Переводы", dohod: Boolean = true, proekt: String = "") =
        baza.odna(baza.dobavit(Operaciya(summa = s, dohod = dohod, kategoriya = kat, opisanie = opis, den = den, proekt = proekt)))!!

    @Test
    fun broni_sverka_s_oplatami_i_vyplaty_ploshchadok() {
        val glav = Proekty.sozdat(c, "Квартиры", "kvartira", "lichnoe")
        // The fifth argument is the parent, so this apartment sits under glav. Its name "Кв 5"
        // differs from the bookings' "Кв. 5", yet the payments are still expected to land on it.
        val kv = Proekty.sozdat(c, "Кв 5", "kvartira", "lichnoe", glav)
        // One direct booking of 9000 ₽ that checks out 7 days ago, and one through "Авито" for
        // 10000 ₽ that checks out 17 days ago.
        Arenda.zapisat(c, listOf(
            Bron(0, "Кв. 5", seg.minusDays(10), seg.minusDays(7), 900_000, ""),
            Bron(0, "Кв. 5", seg.minusDays(20), seg.minusDays(17), 1_000_000, "Авито")))
        // Same sum as the direct booking, paid the day after check-in.
        val napryamuyu = dohod(900_000, "Перевод от Иван П.", seg.minusDays(9))
        // выплата площадки: из подходящих — ближайшая к 87 % брони
        val vyplata = dohod(870_000, "AVITO выплата", seg.minusDays(15))
        // Also a payout of this platform, but 9500 ₽ is farther from 87 % of 10000 ₽ (8700 ₽), so
        // it stays unmatched.
        val lishnyaya = dohod(950_000, "AVITO выплата", seg.minusDays(14))
        assertEquals(2, Arenda.primenit(c))
        assertEquals(setOf(vyplata.uid, napryamuyu.uid), Arenda.vse(c).map { it.oplataUid }.toSet())
        // The unmatched payout keeps an empty project; both matched payments go to kv.
        assertEquals(mapOf(napryamuyu.uid to kv, vyplata.uid to kv, lishnyaya.uid to ""),
            listOf(napryamuyu, vyplata, lishnyaya).associate { it.uid to baza.odna(it.id)!!.proekt })
        // сводка площадки за месяц выезда: брони против всех её выплат
        assertEquals(listOf(Arenda.Ploshchadka("авито", YearMonth.from(seg.minusDays(17)), 1_000_000, 1_820_000)),
            Arenda.ploshchadkiPoMesyacam(Arenda.vse(c), baza.zaDniKromeSkrytyh(seg.minusDays(30), seg)))
    }

    @Test
    fun kvartira_s_ekrana_proektov_i_zalog_srazu_v_stroke() {
        val glav = Proekty.sozdat(c, "Квартиры", "kvartira", "lichnoe")
        Okna.pokazat { EkranProektov(Izmeneniya.nomer) }
        Okna.nazhat("Квартиры")
        Okna.nazhat("+ Квартира")
        Okna.vvesti("Название точки", "Кв 7")
        Okna.nazhat("Создать")
        // single() also checks that the screen created exactly one child under glav.
        val kv = Proekty.vse(c).single { it.roditel == glav }
        assertEquals("kvartira", kv.tip)
        // оплата брони, найденная сверкой, ложится в эту квартиру
        Arenda.zapisat(c, listOf(Bron(0, "Кв 7", seg.minusDays(10), seg.minusDays(7), 900_000, "")))
        val oplata = dohod(900_000, "Перевод от Иван П.", seg.minusDays(9))
        assertEquals(1, Arenda.primenit(c))
        assertEquals(kv.uid, baza.odna(oplata.id)!!.proekt)
        // залог, записанный на экране квартиры, сразу в её строке залогов
        Okna.nazhat("Кв 7")
        Okna.nazhat("+ Доход")
        Okna.nazhat("Залог гостя")
        Okna.vvesti("Сумма, ₽", "5000")
        Okna.nazhat("Записать")
        // dozhdatsya polls, because the line appears only after the screen's background work
        // finishes.
        Okna.dozhdatsya("🔐 Залоги гостей: получено ${Summa.tekst(500_000)}")
    }

    @Test
    fun dokument_otkryt_i_napominaniya_dolgosroka() {
        val den = LocalDate.of(2026, 3, 8)
        // Long-term mode: rent 30000 ₽ a month, due on day 5. The fixed day is three days later.
        val dolg = JSONObject().put("rezhim", "dolgosrok").put("arenda_mes", 3_000_000).put("den_oplaty", 5)
        // Copied through toString(), because put changes the JSONObject in place; without the copy
        // the studio's rent of 2_500_000 would also reach dolg, which the loft uses.
        val studiya = Proekty.sozdat(c, "Студия", "kvartira", "lichnoe", "g", JSONObject(dolg.toString()).put("arenda_mes", 2_500_000))
        val loft = Proekty.sozdat(c, "Лофт", "kvartira", "lichnoe", "g", dolg)
        val oplata = dohod(2_990_000, "Перевод от Анна К.", den.minusDays(2))
        val fayl = File(c.cacheDir, "dogovor.pdf").apply { writeText("PDF") }
        Arenda.dobavitDokument(c, studiya, Uri.fromFile(fayl), "Договор аренды", den.plusDays(30))
        val d = Arenda.dokumenty(c, studiya).single()
        // Reads the stored path, so the document's content is checked as well as its name and end
        // date.
        assertEquals(listOf<Any?>("Договор аренды", den.plusDays(30), "PDF"), listOf(d.imya, d.srokDo, File(d.fayl).readText()))

        Arenda.otkryt(c, d)
        val i = shadowOf(c as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("content://ru.valrevia.dengi.fayly/dokumenty/${File(d.fayl).name}", i.data.toString())
        // Without the read grant, the viewer app opened by ACTION_VIEW could not read the content
        // URI.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // через 3 дня после дня оплаты: у Студии оплаты нет, у Лофта нашлась и отнесена к нему
        Arenda.napomnit(c, den)
        assertEquals(loft, baza.odna(oplata.id)!!.proekt)
        val nm = shadowOf(c.getSystemService(NotificationManager::class.java))
        // A set, so notification order does not matter. The loft raises nothing because its
        // payment was found.
        assertEquals(setOf("🏠 Студия: аренда не пришла", "📄 Договор заканчивается через 30 дн."),
            nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet())
        // день оплаты 30 марта: напоминание 2 апреля, уже в следующем месяце
        Proekty.sozdat(c, "Мансарда", "kvartira", "lichnoe", "g", JSONObject(dolg.toString()).put("den_oplaty", 30))
        // Payment day 30 plus three days falls in the next month; any() is used because the
        // earlier notifications are still posted.
        Arenda.napomnit(c, LocalDate.of(2026, 4, 2))
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "🏠 Мансарда: аренда не пришла" })
    }

    @Test
    fun dubli_slit_na_ekrane_i_zalogi_shtrafy_kommunalka() {
        FalshivoeHranilishche.postavit()
        val glav = Proekty.sozdat(c, "Квартиры", "kvartira", "lichnoe")
        // Two children whose names differ only in case and punctuation; a carries rc_id and b
        // carries the posutochno mode.
        val a = Proekty.sozdat(c, "Кв 5", "kvartira", "lichnoe", glav, JSONObject().put("rc_id", "17"))
        val b = Proekty.sozdat(c, "кв. 5", "kvartira", "lichnoe", glav, JSONObject().put("rezhim", "posutochno"))
        // The deposit is on b while the refund, fine and utilities are on a, so the totals after
        // merging show whether b's operations moved to a.
        dohod(500_000, "залог", seg, "Залог гостя", proekt = b)
        dohod(200_000, "вернул залог", seg, "Возврат залога", false, a)
        dohod(100_000, "штраф", seg, "Штраф с гостя", proekt = a)
        dohod(300_000, "свет", seg, "Дом и ЖКХ", false, a)
        dohod(250_000, "за свет", seg, "Коммуналка от жильца", proekt = a)
        Arenda.dobavitDokumentFayl(c, b, File(c.cacheDir, "akt.txt").apply { writeText("акт") }, "Акт")

        // Renders BlokArendyItem for project p over the span from a month ago to today.
        fun blok(p: String) = Okna.pokazat {
            val n = remember { mutableIntStateOf(0) }
            LazyColumn { item { BlokArendyItem(Proekty.odin(c, p)!!, seg.minusMonths(1), seg, n) } }
        }
        blok(glav)
        assertTrue(Okna.teksty().toString(), Okna.est("🔀 Похоже на одну квартиру: «Кв 5» и «кв. 5»"))
        Okna.nazhat("Слить")
        Okna.nazhat("Да, слить")
        val ostalas = Proekty.vse(c).single { it.roditel == glav }
        assertEquals(a, ostalas.uid)
        // The surviving project keeps b's name as the first entry in imena and takes over b's
        // rezhim.
        assertEquals(listOf("кв. 5", "posutochno"), listOf(ostalas.nastroyki.getJSONArray("imena").getString(0), ostalas.nastroyki.getString("rezhim")))
        assertEquals(listOf("Акт"), Arenda.dokumenty(c, a).map { it.imya })

        // у точки залог дубля теперь свой: держим 5000 − 2000
        blok(a)
        // Deposit 5000 ₽ minus 2000 ₽ returned leaves 3000 ₽ held; utilities paid 3000 ₽ against
        // 2500 ₽ received from tenants.
        for (t in listOf("🔐 Залоги гостей: получено ${Summa.tekst(500_000)}, вернули ${Summa.tekst(200_000)} · держим ${Summa.tekst(300_000)}",
                "⚖️ Штрафы с гостей: ${Summa.tekst(100_000)}",
                "💡 Коммуналка: оплатили ${Summa.tekst(300_000)}, получили от жильцов ${Summa.tekst(250_000)}"))
            assertTrue("нет «$t» среди ${Okna.teksty()}", Okna.est(t))
    }
}
