package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Properties
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

// Чеки и документы из почты: настоящий IMAP-сервер GreenMail на 127.0.0.1, ящик — через настройку «server».
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
// TLS — Java-шный: Conscrypt из Robolectric не принимает наборы шифров сервера GreenMail.
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailTest {
    /**
     * Tests run on the main thread here, so this is the application context that the screens and
     * Pochta share.
     */
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val adres = "ya@example.ru"
    /**
     * lateinit because it is created and started in zapusk for each test and stopped in stop.
     */
    private lateinit var server: GreenMail
    private lateinit var ya: GreenMailUser
    /**
     * Holds the default context from before the test, so stop can put it back and later tests do
     * not keep trusting any certificate.
     */
    private lateinit var bylSsl: SSLContext

    @Before
    fun zapusk() {
        // Runs before anything reads or writes the encrypted password, which the folder test
        // checks with Shifr.
        FalshivoeHranilishche.postavit()
        // Сертификат GreenMail самоподписанный: на время теста доверяем любому.
        bylSsl = SSLContext.getDefault()
        // This has to happen before the app opens its first IMAPS connection, because the
        // connection picks up the default SSL context.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, arrayOf(DoveryatVsem), SecureRandom()) })
        // dynamicPort replaces 3993 with a free port, so the app can only find the server through
        // the "server" preference written below.
        server = GreenMail(ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort()).apply { start() }
        // The login is the address itself and the password is "parol", which is why entering
        // "osnovnoy" is refused.
        ya = server.setUser(adres, adres, "parol")
        // commit, not apply, so the address is on disk before the screen or Pochta reads it.
        c.getSharedPreferences("dengi_pochta", Context.MODE_PRIVATE).edit()
            .putString("server", "127.0.0.1:${server.imaps.port}").commit()
    }

    /**
     * Background mail jobs are waited for first, so none of them is still talking to the server
     * when it stops.
     */
    @After
    fun stop() { Okna.dozhdatsyaFona(); server.stop(); SSLContext.setDefault(bylSsl); Baza.zabyt() }

    /**
     * The vertical scroll lets Okna reach controls below the first screen of a long section.
     */
    private fun pokazat(razdel: @Composable () -> Unit): ComponentActivity =
        Okna.pokazat { Column(Modifier.verticalScroll(rememberScrollState())) { razdel() } }
    private fun vvesti(pole: String, tekst: String) = Okna.vvesti(pole, tekst)
    private fun nazhat(tekst: String) = Okna.nazhat(tekst)
    private fun zhdat(tekst: String) = Okna.dozhdatsya(tekst)
    private fun est(tekst: String) = assertTrue("нет «$tekst» среди ${Okna.teksty()}", Okna.est(tekst))

    private fun pismo(ot: String, tema: String, tekst: String, html: Boolean = false, vlozhenie: Pair<String, String>? = null) =
        pismo(InternetAddress(ot), tema, tekst, html, vlozhenie)
    /**
     * Builds a multipart letter: the first part is the body as plain text or HTML, and the
     * optional second part is a text attachment named by vlozhenie.first.
     */
    private fun pismo(ot: InternetAddress, tema: String, tekst: String, html: Boolean = false, vlozhenie: Pair<String, String>? = null) {
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(ot); m.setSubject(tema, "UTF-8"); m.sentDate = Date()
        val telo = MimeBodyPart().apply { setText(tekst, "UTF-8", if (html) "html" else "plain") }
        // Even a letter without an attachment is wrapped in a multipart, so every test letter has
        // the same structure.
        if (vlozhenie == null) m.setContent(MimeMultipart(telo))
        else m.setContent(MimeMultipart(telo, MimeBodyPart().apply {
            setText(vlozhenie.second, "UTF-8"); fileName = vlozhenie.first }))
        // saveChanges fills in the MIME headers before GreenMail stores the letter.
        m.saveChanges()
        ya.deliver(m)
    }

    @Test
    fun yashchik_podklyuchit_i_vybrat_papku() {
        // With INBOX this makes two folders, which is where "Папок: 2" comes from.
        server.managers.imapHostManager.createMailbox(ya, "Чеки")
        pokazat { RazdelPochty() }
        vvesti("Адрес почты", adres)
        vvesti("Пароль приложения", "parol")
        nazhat("Найти папки")
        // Connecting also saves the password, so the check below can read it only after the folder
        // list has arrived.
        zhdat("Папок: 2. Выберите папку с чеками.")
        // пароль — только зашифрованным
        val hranitsya = c.getSharedPreferences("dengi_pochta", Context.MODE_PRIVATE).getString("parol", null)!!
        assertNotEquals("parol", hranitsya)
        assertEquals("parol", Shifr.rasshifrovat(hranitsya))

        nazhat("INBOX")
        nazhat("Забрать чеки")
        zhdat("Новых чеков: 0.")
        // Tapping INBOX stores it as the folder for receipts, and the empty inbox yields zero new
        // receipts.
        assertEquals("INBOX", Pochta.papkaPochty(c))

        nazhat("Отключить почту"); nazhat("Да, отключить почту")
        // Disconnecting clears the settings, and the re-read button disappears together with them.
        assertFalse(Pochta.nastroena(c))
        assertFalse(Okna.est("Перечитать за год"))
    }

    @Test
    fun chuzhoy_parol_govorit_pro_parol_prilozheniya() {
        pokazat { RazdelPochty() }
        vvesti("Адрес почты", adres)
        vvesti("Пароль приложения", "osnovnoy")
        nazhat("Забрать чеки")
        val otvet = "Почта не пустила: нужен ПАРОЛЬ ПРИЛОЖЕНИЯ (не основной) и включённый IMAP — инструкция ниже."
        zhdat(otvet)
        // The stored status has a prefix before its first ": ", and everything after that prefix
        // equals the message shown on screen.
        assertEquals(otvet, Pochta.status(c).substringAfter(": "))
    }

    @Test
    fun budilnik_raz_v_den_smotrit_pochtu() {
        pismo("ГИБДД <info@gibdd.ru>", "Постановление о штрафе", "Сумма штрафа: 500 руб.")
        // The folder is saved before it exists on the server, so the receipt pass finds no
        // receipts while the whole-mailbox pass still reads the INBOX letter.
        Pochta.zapisat(c, adres, "parol", "Чеки", true)
        server.managers.imapHostManager.createMailbox(ya, "Чеки")
        // vsya_avto lets the subscription alarm run the whole-mailbox pass as well as the receipt
        // pass.
        c.getSharedPreferences("dengi_pochta", Context.MODE_PRIVATE).edit().putBoolean("vsya_avto", true).commit()
        c.sendBroadcast(Intent(Budilniki.PODPISKI).setClass(c, BudilnikPriemnik::class.java))
        var n = 0
        // The receiver works off the main thread, so this polls for up to 400 × 25 ms, about 10 s,
        // idling the main looper between checks.
        while (PochtaVsya.status(c).isEmpty() && n++ < 400) { Thread.sleep(25); Okna.idle() }
        assertTrue(Pochta.status(c), Pochta.status(c).endsWith(": Новых чеков: 0."))
        assertTrue(PochtaVsya.status(c), PochtaVsya.status(c).endsWith(": Просмотрено писем: 1. Отложено: Штрафы 1."))
    }

    @Test
    fun cheki_ozon_zhdut_brauzera() {
        // Поиск FROM у GreenMail сравнивает адрес целиком (не подстроку, как IMAP): отправитель — ровно «ozon.ru».
        pismo(InternetAddress("ozon.ru", "Ozon"), "Электронный чек по заказу 0123",
            """<p>Спасибо за заказ</p><a href="https://www.ozon.ru/my/e-check/0123">Чек</a>""", html = true)
        // Searching for Ozon letters only reads the mailbox, so the screen needs only the stored
        // settings and no typed input.
        Pochta.zapisat(c, adres, "parol", "INBOX", true)
        val a = pokazat { RazdelPochty() }
        nazhat("1. Найти чеки Ozon в почте")
        zhdat("Ozon: нашёл в почте ещё 1 писем с чеком. Теперь «Войти в Ozon и забрать».")
        // The link is taken from the href in the HTML body and queued for the browser step.
        assertEquals("https://www.ozon.ru/my/e-check/0123", BrauzerChekov.zhdut(c).single().url)
        est("Ждут входа в Ozon: 1")

        // Забор чеков не разбирает письмо, которое ждёт браузера, и говорит о нём
        nazhat("Забрать чеки")
        // The queued letter is left out of the receipt pass, and the summary reports it instead.
        zhdat("Новых чеков: 0. Чеки Ozon ждут входа в Ozon: 1 — кнопка «Достать чеки Ozon».")

        nazhat("2. Войти в Ozon и забрать")
        // The second step only opens the browser screen; the queued links are fetched there.
        assertEquals(BrauzerChekovActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun vsya_pochta_po_razdelam_i_v_proekt() {
        // The attachment is CSV text, which the test later expects to find saved as a file.
        pismo("Т-Банк <statement@tbank.ru>", "Выписка по счёту за ноябрь", "Выписка во вложении.",
            vlozhenie = "vypiska.csv" to "Дата;Сумма\n01.11.2026;-250,00\n")
        pismo("ГИБДД <info@gibdd.ru>", "Постановление о штрафе", "Сумма штрафа: 500 руб. Оплатите в срок.")
        pismo("Магазин <news@shop.example>", "Скидки недели", "Только сегодня")
        Pochta.zapisat(c, adres, "parol", "Чеки", true)
        val proekt = Proekty.sozdat(c, "Квартира на Ленина", "kvartira", "lichnoe")
        val a = pokazat { RazdelVseyPochty() }
        nazhat("Просмотреть ящик")
        // The shop letter counts as viewed but falls into no section, so it is missing from the
        // deferred list.
        zhdat("Просмотрено писем: 3. Отложено: Выписки банков 1, Штрафы 1.")

        nazhat("▸ 🚓 Штрафы · 1")
        est("Постановление о штрафе")
        // The fine of 500 rubles in the letter text is stored as 50_000, in hundredths of a ruble.
        assertEquals(50_000L, PochtaVsya.vse(c, "shtraf").single().summa)

        nazhat("▸ 🏦 Выписки банков · 1")
        val vypiska = PochtaVsya.vse(c, "vypiska").single()
        // Line endings are turned into \n and the tail is trimmed before one \n is added back, so
        // the comparison does not depend on how the MIME text came back.
        assertEquals("Дата;Сумма\n01.11.2026;-250,00\n", File(vypiska.fayly.single()).readText().replace("\r\n", "\n").trimEnd() + "\n")
        nazhat("📊 Открыть Excel-ленту банка")
        val otkryt = shadowOf(a).nextStartedActivity
        // The Excel button opens the saved statement with VypiskaActivity through a plain
        // ACTION_VIEW intent.
        assertEquals(VypiskaActivity::class.java.name, otkryt.component?.className)
        assertEquals(Intent.ACTION_VIEW, otkryt.action)

        nazhat("В проект")
        nazhat("Квартира на Ленина")
        // Choosing a project links the letter to it and adds it to the project's documents, named
        // after the letter's subject.
        assertEquals(proekt, PochtaVsya.vse(c, "vypiska").single().proekt)
        assertEquals("Выписка по счёту за ноябрь", Arenda.dokumenty(c, proekt).single().imya)
        est("📁 в проекте «Квартира на Ленина»")
    }

    @Test
    fun cheki_bez_traty_prikrepit_i_zapisat() {
        val den = LocalDate.now()
        // Запись чека (Cheki.dobavit) и сверка по времени стоят на скрытых строках Cheki —
        // чеки без времени кладутся прямо в таблицу.
        for ((id, summa, magazin) in listOf(Triple("m1", 25_000L, "Пятёрочка"), Triple("m2", 99_000L, "Ozon"))) {
            // Receipts go straight into the table with vremya NULL and sozdano 0, so no time is
            // available for matching them.
            Baza.poluchit(c).writableDatabase.execSQL("INSERT INTO cheki (den, vremya, summa, istochnik, magazin, msg_id, sozdano) " +
                "VALUES (?, NULL, ?, 'pochta', ?, ?, 0)", arrayOf(den.toString(), summa, magazin, id))
        }
        // Same day and the same 25_000 as receipt m1, so only m1 can be attached; m2 at 99_000 has
        // no matching spending.
        val trata = Operaciya(summa = 25_000, dohod = false, kategoriya = "Продукты", opisanie = "PYATEROCHKA", den = den)
        Baza.poluchit(c).dobavit(trata)
        pokazat { RazdelPochty() }
        est("Чеки без траты (2)")

        nazhat("Прикрепить к тратам")
        // Exactly one receipt is attached, so the count of receipts without spending drops from 2
        // to 1.
        zhdat("Прикрепил к тратам: 1")
        val uid = Baza.poluchit(c).zaDniKromeSkrytyh(den, den).single().uid
        assertEquals(uid, Cheki.vse(c, uid).single().opUid)

        // чек без траты сам становится тратой «проверьте» и цепляется к ней
        nazhat("Записать тратой")
        // The new spending row is told apart from the earlier one by its sum of 99_000.
        val novaya = Baza.poluchit(c).zaDniKromeSkrytyh(den, den).single { it.summa == 99_000L }
        assertEquals(listOf("Ozon", "chek", "podtverdit"), listOf(novaya.opisanie, novaya.istochnik, novaya.sostoyanie))
        assertEquals("Ozon", Cheki.vse(c, novaya.uid).single().magazin)
        assertFalse(Okna.est("Чеки без траты"))
    }

    @Test
    fun ssylka_iz_pisma_vedyot_k_qr_cheka() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // /r answers with a 302 to /stranica, so following redirects is the first thing being
        // tested.
        http.createContext("/r") { it.responseHeaders.add("Location", "/stranica"); it.sendResponseHeaders(302, -1); it.close() }
        // The page has only a meta refresh tag, so the link has to be taken out of the HTML rather
        // than from an HTTP redirect.
        http.createContext("/stranica") {
            val b = ("<html><meta http-equiv=\"refresh\" content=\"0; url=https://check.ofd.example/rec?" +
                "t=20261201T1230&s=250.00&fn=9960440300000001&i=1234&fp=567890&n=1\"></html>").toByteArray()
            it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) }
        }
        http.start()
        try {
            val put = mutableListOf<String>()
            // put collects one entry for each step taken, and the result is the text used as QR
            // data.
            val qr = SsylkiCheka.otkryt(c, "http://127.0.0.1:${http.address.port}/r", put)!!
            // Two local hosts and nothing more: the redirect and the page were fetched, and the
            // refresh target was returned as QR data without a third recorded fetch.
            assertEquals(listOf("127.0.0.1", "127.0.0.1"), put)
            // In that query, s=250.00 comes back as 25_000 and the time part of t comes back as
            // 12:30.
            assertEquals(Chek.Dannye(LocalDate.of(2026, 12, 1), "12:30", 25_000, false), Chek.razobrat(qr))
            // ссылки Ozon без входа не открываются — письмо уходит в очередь браузера
            assertNull(SsylkiCheka.otkryt(c, "https://www.ozon.ru/my/e-check/1", put))
            assertEquals("нужен вход в Ozon", put.last())
        } finally { http.stop(0) }
    }

    @Test
    fun razdely_pisem_i_server_po_adresu() {
        // bk.ru maps to the mail.ru server, while an unknown domain falls back to "imap." followed
        // by the domain.
        assertEquals("imap.mail.ru", Pochta.server("ivan@bk.ru"))
        assertEquals("imap.yandex.ru", Pochta.server("ivan@ya.ru"))
        assertEquals("imap.example.org", Pochta.server("ivan@example.org"))
        // выписка — даже в письме с рекламными словами; реклама без выписки — мимо
        assertEquals("vypiska", PochtaVsya.vid("bank@sber.ru", "Выписка по карте и скидки", false))
        assertNull(PochtaVsya.vid("avito@avito.ru", "Скидки на размещение, оплата", false))
        // договор — только с вложением; возврат вычета — не налоги
        assertNull(PochtaVsya.vid("buh@firma.ru", "Акт сверки за год", false))
        assertEquals("dokument", PochtaVsya.vid("buh@firma.ru", "Акт сверки за год", true))
        assertNull(PochtaVsya.vid("info@nalog.gov.ru", "Налоговый вычет получен", false))
    }
}

/** Доверие любому сертификату — только для самоподписанного GreenMail в тесте. */
private object DoveryatVsem : X509TrustManager {
    override fun checkClientTrusted(ch: Array<out X509Certificate>?, t: String?) {}
    override fun checkServerTrusted(ch: Array<out X509Certificate>?, t: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}

