/*
 * Checks the app shell under Robolectric on a tall 400×1400 dp screen. It covers the launch intent
 * and invite-code gate, switching the Ekran tabs, a requested tab, the theme, the debug report,
 * the update check against a local HTTP server, and the widget. Activities are started through
 * Robolectric and inspected with an empty Compose rule, which finds the compositions those
 * activities set. Tests past the gate host Ekran themselves in a plain ComponentActivity inside
 * OazisTema. Every started controller is recorded so zakryt can tear it down, and zhdat pumps the
 * main looper and snapshot notifications by hand while polling for a text.
 */
package ru.valrevia.dengi

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import androidx.startup.InitializationProvider
import java.time.LocalDate
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.android.controller.ActivityController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Рамка приложения: запуск за воротами тестировщиков, вкладки Ekran, тема, «О приложении».
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class FrameTest {
    /**
     * The rule starts no activity of its own; it attaches to the compositions of activities the
     * tests start.
     */
    @get:Rule val pravilo = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()

    /**
     * Substring match over all nodes: true when any node contains the text.
     */
    private fun est(tekst: String) = pravilo.onAllNodes(hasText(tekst, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    // Записи состояния вне нажатий (из потока, из теста) доводим до Compose сами:
    // под Robolectric после первого теста их некому разослать.
    private fun zhdat(tekst: String) {
        // Up to 400 rounds with a 25 ms pause each, about ten seconds of polling, before failing
        // with the missing text.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications()
            if (est(tekst)) return
            Thread.sleep(25)
        }
        fail("на экране нет «$tekst»")
    }

    /**
     * Matches only nodes with the Tab role, so a tab label is not confused with the same word
     * elsewhere.
     */
    private fun vkladka(t: String) =
        pravilo.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(t))

    // Запущенные экраны закрываем после теста: их композиции не должны пережить тест.
    private val zapushcheny = mutableListOf<ActivityController<out ComponentActivity>>()
    private fun glavnaya(i: Intent? = null) =
        Robolectric.buildActivity(GlavnayaActivity::class.java, i).also { zapushcheny += it }.setup().get()
    // Экран за воротами: Ekran в теме, как его ставит GlavnayaActivity после ворот.
    private fun aktivnost() =
        Robolectric.buildActivity(ComponentActivity::class.java).also { zapushcheny += it }.setup().get()

    /**
     * Tema.rezhim is reset to light before each test, so a theme set in one test does not carry
     * into the next.
     */
    @Before fun svet() { Tema.rezhim = Tema.SVET }
    /**
     * Each teardown runs inside runCatching, so one failure does not leave later controllers open.
     * Background work is awaited afterwards.
     */
    @After fun zakryt() { zapushcheny.forEach { runCatching { it.pause().stop().destroy() } }; Okna.dozhdatsyaFona() }

    // За воротами (Ekran, как его ставит GlavnayaActivity), с запрошенной вкладкой.
    private fun zaVorotami(nuzhnaya: String? = null, fon: (Color) -> Unit = {}) =
        aktivnost().apply {
            // fon receives the theme's background colour on every composition of the content.
            setContent { OazisTema { fon(MaterialTheme.colorScheme.background); Ekran(Izmeneniya.nomer, nuzhnaya) } }
        }

    @Test
    fun zapusk_pokazyvaet_vhod_i_kod_ne_prinyat() {
        // The launcher entry must resolve to GlavnayaActivity, which shows the invite-code gate.
        val zapusk = c.packageManager.getLaunchIntentForPackage(c.packageName)!!
        assertEquals(GlavnayaActivity::class.java.name, zapusk.component!!.className)
        val a = glavnaya(zapusk)
        pravilo.onNodeWithText("Код приглашения").performTextInput("ABC-123")
        pravilo.onNodeWithText("Войти").performClick()
        zhdat("Код «ABC-123» не принят")
        // A rejected code keeps the gate: Testery.mozhno stays false, and the «Ещё» content never
        // appears.
        assertFalse(Testery.mozhno(a))
        assertFalse(est("ОТКУДА ДАННЫЕ"))
    }

    @Test
    fun kazhdaya_vkladka_otkryvaetsya() {
        zaVorotami()
        assertTrue(est("Сколько можно тратить в день?"))
        // Each tab label maps to a text only its screen shows; the last entry switches back to
        // «Сегодня».
        mapOf("Итоги" to "Разница", "Проекты и ИП" to "Безопасность и риски", "Ещё" to "ОТКУДА ДАННЫЕ",
            "Сегодня" to "Сколько можно тратить в день?").forEach { (v, metka) ->
            vkladka(v).performClick()
            zhdat(metka)
        }
    }

    @Test
    fun zaproshennaya_vkladka_celi_iz_eshche() {
        var otkryli = 0
        // The requested tab is Compose state, so changing it below recomposes Ekran with the new
        // value.
        val nuzhnaya = mutableStateOf<String?>("mesyac")
        aktivnost().setContent {
            OazisTema { Ekran(Izmeneniya.nomer, nuzhnaya.value, otkryli = { otkryli++ }) }
        }
        zhdat("Разница")
        nuzhnaya.value = "celi"
        zhdat("← Ещё")
        // otkryli is expected to fire once for «mesyac» and once for «celi», hence 2.
        assertEquals(2, otkryli)
    }

    @Test
    fun tema_menyaetsya_srazu_i_hranitsya() {
        var fon = Color.Unspecified
        aktivnost().setContent { OazisTema { fon = MaterialTheme.colorScheme.background; Text(if (Tema.temnaya) "тёмная" else "светлая") } }
        pravilo.onNodeWithText("светлая").assertExists()
        assertEquals(Color(0xFFF2F5F3), fon)
        // zapisat switches the theme at once and persists it; the background colour must change
        // with it.
        Tema.zapisat(c, Tema.TEMN)          // так пишет выбор «Тёмная» на экране «Ещё»
        pravilo.onNodeWithText("тёмная").assertExists()
        assertEquals(Color(0xFF0D1613), fon)
        // «перезапуск»: в памяти светлая, из настроек снова тёмная
        Tema.rezhim = Tema.SVET
        // zagruzit must read dark back from settings although memory says light. The last line
        // resets to light for later tests.
        Tema.zagruzit(c)
        assertTrue(Tema.temnaya)
        Tema.rezhim = Tema.SVET
    }

    @Test
    fun otchet_sobiraet_zhurnaly() {
        // Seeds three sources: a bank log line, an unparsed statement line, and a browser log
        // whose entries are joined with « · ».
        Otladka.bank(c, "Сбер/push → записано · Покупка 250")
        Otladka.neRazobrano(c, "выписка", "непонятная строка")
        c.getSharedPreferences("dengi_otladka", 0).edit().putString("brauzer", " · 10:00 открыл · 10:01 чек").apply()
        val o = Otladka.otchet(c)
        assertTrue(o.startsWith("Оазис · Деньги 1.52"))
        assertTrue(o.contains("Сбер/push → записано · Покупка 250"))   // строка журнала целиком
        assertTrue(o.contains("выписка: непонятная строка"))
        assertTrue(o.contains("10:00 открыл\n10:01 чек"))              // журнал браузера — построчно
        assertTrue(o.contains("== Почта ==\nпусто"))
    }

    @Test
    fun obnovlenie_otklonyaet_nepodpisannyy_spisok() {
        // Port 0 lets the system pick a free port. The server answers with a version list and a
        // signature file for it.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun otdat(put: String, telo: String) = server.createContext(put) { ob ->
            val b = telo.toByteArray(); ob.sendResponseHeaders(200, b.size.toLong()); ob.responseBody.use { it.write(b) }
        }
        otdat("/dengi/istoriya-versiy.json", """{"versii":[{"kod":999,"versiya":"9.99","fayl":"dengi-9.99.apk","sha256":"00"}]}""")
        otdat("/dengi/istoriya-versiy.json.sig", "MEUCIQDfakefakefakefake")
        server.start()
        try {
            // obnovlenie_adres points the update check at the local server.
            c.getSharedPreferences("dengi", 0).edit()
                .putString("obnovlenie_adres", "http://127.0.0.1:${server.address.port}/dengi/").apply()
            aktivnost().setContent { OazisTema { Obnovlenie.Knopka(LocalContext.current) } }
            zhdat("Проверить обновление")
            pravilo.onNodeWithText("Проверить обновление").performClick()
            // The signature check must reject the list, so no new version may be offered.
            zhdat("не прошёл проверку подписи")
            assertFalse(est("Есть новая версия"))
        } finally { server.stop(0) }
    }

    @Test
    fun vidzhet_skolko_mozhno_i_posle_zapisi() {
        // Телефон создаёт поставщики манифеста при старте, лаунчер привязывает виджет — здесь это делает тест.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.valrevia.dengi.androidx-startup")
        val id = 7
        val am = shadowOf(AppWidgetManager.getInstance(c))
        // Binds widget id 7 to VidzhetPriemnik.
        am.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(c, VidzhetPriemnik::class.java) })
        // A salary day and a planned income give Byudzhet a figure to compute.
        Nastroyki.zapisatDni(c, "5")
        Nastroyki.zapisatDohod(c, 6_000_000)
        // Computes the figure the widget is expected to show: the budget from the start of the
        // current pay period to today, prefixed with ~ when it is not negative.
        fun mozhno(): String {
            val seg = LocalDate.now()
            val dni = Nastroyki.dniZarplaty(c)
            val r = Byudzhet.poschitat(Baza.poluchit(c).zaDni(Byudzhet.period(seg, dni).nachalo, seg), seg, dni,
                Nastroyki.dohodPlan(c), Nastroyki.kopit(c))
            return (if (r.mozhno!! >= 0) "~" else "") + Summa.tekst(r.mozhno!!)
        }
        // Polls the widget's views, advancing the looper 50 ms per round, until one of their texts
        // equals t. On failure it reports the texts found.
        fun vidzhet(t: String) {
            var est = emptyList<String>()
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                est = am.getViewFor(id)?.let { Zapusk.teksty(it) } ?: emptyList()
                if (t in est) return
                Thread.sleep(25)
            }
            fail("в виджете нет «$t»: $est")
        }
        val doZapisi = mozhno()
        // An explicit APPWIDGET_UPDATE broadcast for id 7 makes the widget draw the current
        // figure.
        c.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(c, VidzhetPriemnik::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        vidzhet(doZapisi)
        // A 150_000 expense recorded through ekranSegodnyaZapisat must change the figure, and the
        // widget must refresh with no further broadcast.
        ekranSegodnyaZapisat(c, Baza.poluchit(c), mutableStateOf(null), Operaciya(summa = 150_000, dohod = false,
            kategoriya = "Продукты", opisanie = "Магнит", den = LocalDate.now()))
        assertTrue(mozhno() != doZapisi)
        vidzhet(mozhno())
    }
}
