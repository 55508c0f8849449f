package ru.valrevia.dengi

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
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
    @get:Rule val pravilo = createEmptyComposeRule()
    private val c: Context = ApplicationProvider.getApplicationContext()

    private fun est(tekst: String) = pravilo.onAllNodes(hasText(tekst, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    private fun zhdat(tekst: String) = pravilo.waitUntil(10_000) { est(tekst) }

    private fun vkladka(t: String) =
        pravilo.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(t))

    // Запущенные экраны закрываем после теста: их композиции не должны пережить тест.
    private val zapushcheny = mutableListOf<ActivityController<GlavnayaActivity>>()
    private fun glavnaya(i: Intent? = null) =
        Robolectric.buildActivity(GlavnayaActivity::class.java, i).also { zapushcheny += it }.setup().get()

    @After fun zakryt() { zapushcheny.forEach { runCatching { it.pause().stop().destroy() } } }

    // За воротами (Ekran, как его ставит GlavnayaActivity), с запрошенной вкладкой.
    private fun zaVorotami(nuzhnaya: String? = null, fon: (Color) -> Unit = {}) =
        glavnaya().apply {
            setContent { OazisTema { fon(MaterialTheme.colorScheme.background); Ekran(Izmeneniya.nomer, nuzhnaya) } }
        }

    @Test
    fun zapusk_pokazyvaet_vhod_i_kod_ne_prinyat() {
        val zapusk = c.packageManager.getLaunchIntentForPackage(c.packageName)!!
        assertEquals(GlavnayaActivity::class.java.name, zapusk.component!!.className)
        val a = glavnaya(zapusk)
        pravilo.onNodeWithText("Код приглашения").performTextInput("ABC-123")
        pravilo.onNodeWithText("Войти").performClick()
        zhdat("Код «ABC-123» не принят")
        assertFalse(Testery.mozhno(a))
        assertFalse(est("ОТКУДА ДАННЫЕ"))
    }

    @Test
    fun kazhdaya_vkladka_otkryvaetsya() {
        zaVorotami()
        assertTrue(est("Сколько можно тратить в день?"))
        mapOf("Итоги" to "Разница", "Проекты и ИП" to "Безопасность и риски", "Ещё" to "ОТКУДА ДАННЫЕ",
            "Сегодня" to "Сколько можно тратить в день?").forEach { (v, metka) ->
            vkladka(v).performClick()
            zhdat(metka)
        }
    }

    @Test
    fun zaproshennaya_vkladka_celi_iz_eshche() {
        var otkryli = 0
        val nuzhnaya = mutableStateOf<String?>("mesyac")
        glavnaya().setContent {
            OazisTema { Ekran(Izmeneniya.nomer, nuzhnaya.value, otkryli = { otkryli++ }) }
        }
        zhdat("Разница")
        nuzhnaya.value = "celi"
        zhdat("← Ещё")
        assertEquals(2, otkryli)
        pravilo.onNodeWithText("← Ещё").performClick()
        zhdat("ОТКУДА ДАННЫЕ")
    }

    @Test
    fun tema_menyaetsya_srazu_i_hranitsya() {
        var fon = Color.Unspecified
        zaVorotami("eshche") { fon = it }
        zhdat("ОТКУДА ДАННЫЕ")
        assertEquals(Color(0xFFF2F5F3), fon)
        pravilo.onNodeWithText("Тёмная").performScrollTo().performClick()
        pravilo.waitForIdle()
        assertEquals(Color(0xFF0D1613), fon)
        // «перезапуск»: состояние в памяти сброшено, читается из настроек
        Tema.rezhim = Tema.SVET
        Tema.zagruzit(c)
        assertTrue(Tema.temnaya)
    }

    @Test
    fun soobshchenie_ob_oshibke_kopiruet_zhurnal() {
        Otladka.bank(c, "Сбер/push → записано · Покупка 250")
        Otladka.neRazobrano(c, "выписка", "непонятная строка")
        zaVorotami("eshche")
        zhdat("ОТКУДА ДАННЫЕ")
        pravilo.onNodeWithText("▼ Дополнительно", substring = true).performScrollTo().performClick()
        pravilo.onNodeWithText("📋 Сообщение об ошибке").performScrollTo().performClick()
        // Окно с полем текста под Robolectric не затихает (измерение поля в диалоге идёт
        // кадр за кадром), поэтому кнопку окна жмём через его семантику, без ожидания покоя.
        fun knopka() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { knopki(it.window!!.decorView) }
            ?.firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Скопировать" } == true }
        for (i in 1..100) {
            if (knopka() != null) break
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); pravilo.mainClock.advanceTimeByFrame()
        }
        knopka()!!.config[SemanticsActions.OnClick].action!!.invoke()
        val tekst = (c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()
        assertEquals(Otladka.otchet(c), tekst)
        assertTrue(tekst.contains("Сбер/push → записано · Покупка 250"))
        assertTrue(tekst.contains("выписка: непонятная строка"))
    }

    // Узлы окна с действием нажатия (семантика с объединёнными потомками).
    private fun knopki(v: View): List<SemanticsNode> = when (v) {
        is ViewRootForTest -> {
            fun obhod(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { obhod(it) }
            obhod(v.semanticsOwner.rootSemanticsNode).filter { SemanticsActions.OnClick in it.config }
        }
        is ViewGroup -> (0 until v.childCount).flatMap { knopki(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun obnovlenie_otklonyaet_nepodpisannyy_spisok() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun otdat(put: String, telo: String) = server.createContext(put) { ob ->
            val b = telo.toByteArray(); ob.sendResponseHeaders(200, b.size.toLong()); ob.responseBody.use { it.write(b) }
        }
        otdat("/dengi/istoriya-versiy.json", """{"versii":[{"kod":999,"versiya":"9.99","fayl":"dengi-9.99.apk","sha256":"00"}]}""")
        otdat("/dengi/istoriya-versiy.json.sig", "MEUCIQDfakefakefakefake")
        server.start()
        try {
            c.getSharedPreferences("dengi", 0).edit()
                .putString("obnovlenie_adres", "http://127.0.0.1:${server.address.port}/dengi/").apply()
            zaVorotami("eshche")
            zhdat("ОТКУДА ДАННЫЕ")
            pravilo.onNodeWithText("▼ Дополнительно", substring = true).performScrollTo().performClick()
            assertTrue(est("Оазис · Деньги 1.52") && est("Записей в телефоне: 0"))
            pravilo.onNodeWithText("Проверить обновление").performScrollTo().performClick()
            zhdat("не прошёл проверку подписи")
            assertFalse(est("Есть новая версия"))
        } finally { server.stop(0) }
    }

    @Test
    fun vidzhet_otkryvaet_prilozhenie() {
        val i = Vidzhet.otkryt(c, ekranBarashki = true)
        assertEquals(GlavnayaActivity::class.java.name, i.component!!.className)
        assertTrue(i.getBooleanExtra("golos", false))
        assertFalse(Vidzhet.otkryt(c, ekranBarashki = false).getBooleanExtra("golos", true))
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
