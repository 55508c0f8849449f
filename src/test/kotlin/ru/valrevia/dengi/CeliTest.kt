package ru.valrevia.dengi

import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Вкладка «celi»: копилки и долги друзьям — через экран EkranCeli, как его открывает вкладка.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CeliTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    private fun ekran(): ComponentActivity = Okna.pokazat { EkranCeli(Izmeneniya.nomer) }
    private fun vvesti(pole: String, tekst: String) = Okna.vvesti(pole, tekst)
    private fun nazhat(tekst: String) = Okna.nazhat(tekst)
    private fun est(tekst: String) = assertTrue("нет «$tekst» среди ${Okna.teksty()}", Okna.est(tekst))

    @Test
    fun kopilka_zavesti_polozhit_snyat_zakryt() {
        ekran()
        nazhat("+ Копилка")
        vvesti("Название", "Отпуск")
        vvesti("Цель, ₽ (необязательно)", "120000")
        // Срок — платформенный выбор даты: через полгода
        nazhat("Срок (необязательно)")
        val srok = LocalDate.now().plusMonths(6)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(srok.year, srok.monthValue - 1, srok.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Okna.idle()
        nazhat("Сохранить")
        val k = Kopilki.vse(c).single()
        assertEquals(listOf("Отпуск", 12_000_000L, srok), listOf(k.imya, k.cel, k.srok))

        nazhat("Отпуск")
        vvesti("Сумма, ₽", "5000")
        nazhat("Положить")
        nazhat("Отпуск")
        vvesti("Сумма, ₽", "2000")
        nazhat("Снять")
        val posle = Kopilki.vse(c).single()
        assertEquals(300_000L, posle.nakopleno)
        // карточка: накоплено из цели и сколько откладывать в месяц к сроку
        est(Summa.tekst(300_000) + " / " + Summa.tekst(12_000_000))
        est("откладывать ~${Summa.tekst(Kopilki.vMesyac(posle, LocalDate.now())!!)} в месяц")

        nazhat("Отпуск")
        nazhat("Удалить")
        nazhat("Да, удалить")
        assertTrue(Kopilki.vse(c).isEmpty())
        est("Завести копилку «Подушка»")
    }

    @Test
    fun kopilka_pravila_summy_i_plana() {
        val id = Kopilki.dobavit(c, "Машина", 100_000, LocalDate.now().minusDays(3))
        Kopilki.polozhit(c, id, 30_000)
        Kopilki.polozhit(c, id, -50_000)   // снять больше, чем есть: ниже нуля не уходит
        val k = Kopilki.vse(c).single()
        assertEquals(0L, k.nakopleno)
        assertEquals(100_000L, Kopilki.vMesyac(k, LocalDate.now()))           // срок прошёл — весь остаток сразу
        assertNull(Kopilki.vMesyac(k.copy(srok = null), LocalDate.now()))       // без срока плана нет
        assertNull(Kopilki.vMesyac(k.copy(nakopleno = 100_000), LocalDate.now())) // уже собрано
    }

    @Test
    fun dolg_zapisat_napomnit_zakryt() {
        val a = ekran()
        nazhat("+ Долг")
        vvesti("Кто", "Саша")
        vvesti("Сумма", "3000")
        vvesti("За что (необязательно)", "за билеты")
        nazhat("Сохранить")
        est("Саша → вам")
        est("Вам должны ${Summa.tekst(300_000)} · вы должны ${Summa.tekst(0)}")

        nazhat("↗")
        val otpravka = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, otpravka.action)
        @Suppress("DEPRECATION")
        val tekst = (otpravka.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(tekst, tekst.startsWith("Привет! Напоминаю про ${Summa.tekst(300_000)} за билеты."))

        nazhat("✓")
        assertTrue(Dolgi.vse(c).isEmpty())
        assertEquals("Саша", Dolgi.vse(c, otkrytye = false).single().kto)
    }

    @Test
    fun dolg_zakryvaetsya_kogda_prishli_dengi() {
        Dolgi.dobavit(c, "Саша", 300_000, true, "за билеты")
        Dolgi.dobavit(c, "Лена", 50_000, false, "")
        fun prishlo(summa: Long, ot: String, dohod: Boolean = true) = Dolgi.sverit(c,
            Operaciya(summa = summa, dohod = dohod, kategoriya = "Переводы", opisanie = ot, den = LocalDate.now()))
        prishlo(250_000, "Саша П.")                  // другая сумма
        prishlo(300_000, "Саша П.", dohod = false)   // трата, не приход
        prishlo(50_000, "Лена К.")                   // это я должен Лене
        prishlo(300_000, "Маша П.")                  // не тот человек
        assertEquals(2, Dolgi.vse(c).size)

        prishlo(300_000, "САША П.")
        assertEquals(listOf("Лена"), Dolgi.vse(c).map { it.kto })
        val nm = c.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getString("android.title") == "🤝 Саша вернул(а) долг"
        })
    }
}

/**
 * Экран в тесте без тестового правила Compose (его ожидание простоя не дружит с диалогами под
 * Robolectric): узлы семантики всех окон — экрана и диалогов поверх, нажатия и ввод их действиями.
 */
internal object Okna {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun pokazat(soderzhimoe: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .apply { setContent { OazisTema { soderzhimoe() } }; idle() }

    private fun koren(v: View): SemanticsNode? = when (v) {
        is ViewRootForTest -> v.semanticsOwner.unmergedRootSemanticsNode
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { koren(v.getChildAt(it)) }
        else -> null
    }
    fun vniz(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { vniz(it) }
    @Suppress("UNCHECKED_CAST")
    fun uzly(): List<SemanticsNode> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val vse = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>
        return vse.toList().flatMap { v -> koren(v)?.let { vniz(it) } ?: emptyList() }
    }
    private fun svoi(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    private fun v(n: SemanticsNode, t: String) = vniz(n).any { u -> svoi(u).any { it.contains(t) } }

    fun teksty() = uzly().flatMap { svoi(it) }
    fun est(t: String) = teksty().any { it.contains(t) }

    /** Ждёт фоновые потоки экрана, пока nayti не вернёт найденное; не дождавшись, null. */
    private fun <T : Any> zhdat(nayti: () -> T?): T? {
        repeat(400) { nayti()?.let { return it }; Thread.sleep(25); idle() }
        return null
    }

    /** Самый тесный узел с действием d, в котором есть текст t; ждёт его. */
    private fun uzel(d: SemanticsPropertyKey<*>, t: String, chto: String): SemanticsNode =
        zhdat { uzly().filter { it.config.contains(d) && v(it, t) }.minByOrNull { vniz(it).size } }
            ?: error("нет $chto «$t» среди ${teksty()}")

    /** Нажимает самый тесный нажимаемый узел, в котором есть текст t. */
    fun nazhat(t: String) {
        uzel(SemanticsActions.OnClick, t, "кнопки").config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Поле ввода с подписью metka. */
    fun vvesti(metka: String, tekst: String) {
        uzel(SemanticsActions.SetText, metka, "поля").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(tekst))
        idle()
    }

    /** Переключатель (Switch) без надписи — единственный узел с ToggleableState на экране a. */
    fun pereklyuchit(a: android.app.Activity) {
        vniz(koren(a.window.decorView)!!)
            .single { it.config.contains(SemanticsProperties.ToggleableState) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Ждёт фоновую работу теста: потоки приложения (Thread {}) и расчёты на пуле корутин (produceState,
     *  LaunchedEffect на IO) с их возвратом на главный поток. Вернувшееся после теста Robolectric сбросит
     *  вместе с очередью, и Compose следующих тестов в этой JVM больше не перерисуется; а работа, дошедшая
     *  до базы после Baza.zabyt(), откроет её заново с контекстом этого теста, и следующий увидит его записи.
     *  Зовётся в @After перед Baza.zabyt(). */
    fun dozhdatsyaFona() {
        fun zanyaty() = Thread.getAllStackTraces().any { (t, stek) ->
            t.name.startsWith("Thread-") ||
                t.name.startsWith("DefaultDispatcher-worker") && stek.none { it.methodName == "park" && it.className.endsWith("CoroutineScheduler\$Worker") }
        }
        repeat(400) { idle(); if (zanyaty()) Thread.sleep(25) else { idle(); if (!zanyaty()) return } }
    }

    /** Ждёт фоновые потоки экрана, пока не появится текст. */
    fun dozhdatsya(t: String) {
        zhdat { t.takeIf { est(it) } } ?: error("не дождался «$t»: ${teksty()}")
    }
}
