/*
 * Drives the projects tab end to end under Robolectric: screens are shown and operated through
 * Okna, and each test then checks what landed in Baza, Proekty, Taksi or Arenda, so every
 * assertion depends on the UI having written through to storage. Amounts are compared as Long
 * values with two implied decimal places, so 2500 typed into a ruble field is stored as 250_000.
 * After each test, background work is awaited first and only then is the cached Baza dropped, so
 * the next test opens storage afresh.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valrevia.realty.StendRealtyCalendar

// «Проекты и ИП»: проекты, смены такси, платёж аренды, RealtyCalendar — через экраны вкладки
// (окна и ввод — через Okna из CeliTest).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProjectsTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, not a stored value: every access calls Baza.poluchit again, so it follows whatever
     * instance is current after Baza.zabyt.
     */
    private val baza get() = Baza.poluchit(c)
    private val seg = LocalDate.now()

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    /**
     * The failure message lists every text currently on screen, which makes a missing label easy
     * to spot.
     */
    private fun est(t: String) = assertTrue("нет «$t» среди ${Okna.teksty()}", Okna.est(t))

    @Test
    fun proekt_sozdat_tochka_zapisat_stakany() {
        Okna.pokazat { EkranProektov(Izmeneniya.nomer) }
        Okna.nazhat("＋ Новый проект")
        Okna.vvesti("Название проекта", "Кофейня")
        Okna.nazhat("☕ Автоматы / точки")
        Okna.nazhat("Создать")
        // single() also asserts that creating the project added exactly one record.
        val p = Proekty.vse(c).single()
        // корневой проект: родителя нет
        assertEquals(Triple("Кофейня", "avtomaty", ""), Triple(p.imya, p.tip, p.roditel))
        Okna.nazhat("☕ Кофейня")
        Okna.nazhat("+ Точка")
        Okna.vvesti("Название точки", "ТЦ")
        Okna.nazhat("Создать")
        // The point is found as the only project whose parent is the new root.
        val tochka = Proekty.vse(c).single { it.roditel == p.uid }
        // доход автомата — стаканами; единственная точка выбрана сама
        Okna.nazhat("+ Доход")
        // The field label embeds the per-cup price: 12 cups × 6500 gives 78_000, the sum checked
        // below.
        Okna.vvesti("Стаканов × ${Summa.tekst(6500)}", "12")
        Okna.nazhat("Записать")
        // Only today's operations are read, and single() requires that the income produced exactly
        // one.
        val op = baza.vseZaDni(seg, seg).single()
        assertEquals(listOf(78_000L, true, tochka.uid, "12 стаканов"), listOf(op.summa, op.dohod, op.proekt, op.opisanie))
        // Waits for the summary text, since the screen refreshes after the write.
        Okna.dozhdatsya("Выручка ${Summa.tekst(78_000)} · расходы ${Summa.tekst(0)}")
        est("☕ Стаканов: 12")
    }

    @Test
    fun otchet_delit_obshchie_rashody_i_okupaemost() {
        // A root project with two children, А and Б; p is the root re-read from storage and passed
        // to the report.
        val glav = Proekty.sozdat(c, "Автоматы", "avtomaty", "lichnoe")
        val a = Proekty.sozdat(c, "А", "avtomaty", "lichnoe", glav)
        val b = Proekty.sozdat(c, "Б", "avtomaty", "lichnoe", glav)
        val p = Proekty.odin(c, glav)!!
        // Each write looks the project up by uid again, with an empty description and empty
        // extras; the day defaults to today.
        fun zap(t: String, dohod: Boolean, kat: String, s: Long, den: LocalDate = seg) =
            Proekty.zapisat(c, Proekty.odin(c, t)!!, dohod, kat, s, "", den, JSONObject())
        zap(a, true, "Продажи", 300_000); zap(b, true, "Продажи", 100_000)
        zap(glav, false, "Аренда места", 40_001)
        // The investment is dated a month back, so payback has to come in a later month.
        zap(glav, false, Proekty.VLOZHENIE, 200_000, seg.minusMonths(1))
        // Worked split: revenue is 400_000, with А holding 3/4 and Б 1/4, so 40_001 splits into
        // 30_000.75 and 10_000.25; the whole parts 30_000 and 10_000 leave 1 over, which goes to А
        // as the higher earner, giving 30_001.
        val o = Proekty.otchet(c, p)
        // общий расход — по доле выручки, остаток копейки — лучшей точке
        assertEquals(mapOf("А" to 30_001L, "Б" to 10_000L), o.tochki.associate { it.first.imya to it.second.rashod })
        // Net for this month is 400_000 − 40_001 = 359_999, which covers the 200_000 invested, and
        // that is what the payback check below relies on.
        assertEquals(ItogProekta(400_000, 40_001, 200_000, 0), o.itog)
        // вложено в прошлом месяце, чистыми этого месяца хватило — окупился в этом
        assertEquals(java.time.YearMonth.from(seg), o.okup.first)
    }

    @Test
    fun smena_taksi_nachat_i_zakonchit() {
        val uid = Proekty.sozdat(c, "Такси", "smeny", "lichnoe")
        // The card is shown only after the taxi project exists, so starting a shift has a project
        // to charge.
        Okna.pokazat { KartochkaSmeny(0) }
        Okna.nazhat("Я сел в такси")
        est("Смена началась")
        // аренда дня и залог начислены сами
        assertEquals(setOf("Аренда авто" to 200_000L, "Залог (вернётся)" to 50_000L),
            baza.vseZaDni(seg, seg).map { it.kategoriya to it.summa }.toSet())
        Okna.nazhat("Я закончил смену")
        // 2500 rubles is stored as 250_000. The shift's expenses come to 200_000, so the 50_000
        // deposit is not counted among them.
        Okna.vvesti("сумма, ₽", "2500")
        Okna.nazhat("Записали")
        val smena = Taksi.smeny(c, uid).single()
        assertEquals(250_000L to 200_000L, smena.zarabotano to smena.rashody)
        est("чистыми")
        assertTrue(!Taksi.idet(c))
    }

    @Test
    fun platezh_arendy_razlozhen() {
        val uid = Proekty.sozdat(c, "Такси", "smeny", "lichnoe")
        // A transfer from two days ago that matches the keyword only through its description; the
        // split has to find it and attach it to the project.
        val id = baza.dobavit(Operaciya(summa = 250_000, dohod = false, kategoriya = "Переводы",
            opisanie = "ООО Парк аренда авто", den = seg.minusDays(2)))
        Okna.pokazat { BlokPlatezhaArendy(Proekty.odin(c, uid)!!) {} }
        // Worked split: 2500 in total is 250_000 and a 300 deposit is 30_000, so after a rent of
        // 200_000 the remaining 20_000 is booked as a bank fee.
        Okna.vvesti("Всё списание, ₽", "2500")
        Okna.vvesti("из них залог, ₽", "300")
        Okna.vvesti("Слово в описании", "Парк")
        Okna.nazhat("Сохранить и разложить прошлое")
        Okna.dozhdatsya("Уже прошедших списаний разложено: 1")
        assertEquals(setOf("Аренда авто" to 200_000L, "Залог (вернётся)" to 30_000L, "Комиссии банка" to 20_000L),
            baza.vseZaDni(seg.minusDays(2), seg).map { it.kategoriya to it.summa }.toSet())
        // The original operation is reassigned to the project as well.
        assertEquals(uid, baza.odna(id)!!.proekt)
    }

    @Test
    fun realty_podklyuchit_i_sinhronizirovat() {
        FalshivoeHranilishche.postavit()
        // use closes the stand when the block ends, even if an assertion fails.
        StendRealtyCalendar("host@mail.ru", "sekret").use { stend ->
            c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit().putString("realty_adres", stend.adres).commit()
            stend.dobavitKvartiru("17", "Студия на Ленина")
            val zaezd = seg.withDayOfMonth(1)
            // Only booking 501 should count: 9000.00 becomes 900_000, and a platform tax of 900
            // becomes 90_000.
            stend.dobavitBron(JSONObject().put("id", 501).put("apartment_id", "17").put("status", "booked")
                .put("begin_date", zaezd.toString()).put("end_date", zaezd.plusDays(3).toString())
                .put("amount", "9000.00").put("platform_tax", "900").put("source", "Авито"))
            // Cancelled bookings are expected to be left out.
            stend.dobavitBron(JSONObject().put("id", 502).put("apartment_id", "17").put("status", "cancelled")
                .put("begin_date", zaezd.toString()).put("end_date", zaezd.plusDays(2).toString()).put("amount", "5000"))
            // бронь без суммы пропускается, а не обрывает загрузку
            stend.dobavitBron(JSONObject().put("id", 503).put("apartment_id", "17").put("status", "booked")
                .put("begin_date", zaezd.toString()).put("end_date", zaezd.plusDays(2).toString()).put("amount", JSONObject.NULL))
            Okna.pokazat { BlokRealty() }
            Okna.vvesti("Логин", "host@mail.ru")
            // A wrong password must first surface the 401 message; the correct credentials are
            // then saved directly and the sync runs without the screen.
            Okna.vvesti("Пароль", "neverno")
            Okna.nazhat("Подключить и загрузить")
            Okna.dozhdatsya("не принял логин или пароль (код 401)")
            RealtyCalendar.zapisat(c, "host@mail.ru", "sekret")
            val otchet = RealtyCalendar.sinhr(c)
            // The sync report doubles as the failure message; it must start with one booking
            // received, which leaves out 502 and 503.
            assertTrue(otchet, otchet.startsWith("Броней получено 1"))
            val bron = Arenda.vse(c).single()
            assertEquals(listOf<Any>("Студия на Ленина", 900_000L, 90_000L, "Авито"),
                listOf(bron.obyekt, bron.summa, bron.komissiya, bron.ploshchadka))
            // Syncing also creates a child project named after the apartment.
            assertTrue(Proekty.vse(c).any { it.imya == "Студия на Ленина" && it.roditel.isNotEmpty() })
        }
    }
}
