/*
 * Works through a queue of orders still waiting for a receipt, one order at a time, in an embedded
 * WebView where the user signs in to the store themselves. Each finished page load schedules a
 * delayed read of the page's body text, which goes to Cheki.razobrat: a result is stored on a
 * background thread and the queue advances, a sign-in page pauses until the user taps a button,
 * and an unreadable page is retried and then dropped or deferred. All state lives in locals
 * captured by closures inside onCreate, and a generation counter discards reads that belong to an
 * earlier load. A loader thread fills the receipt uid set and operations list, and every store
 * call joins it first; receipt files offered as downloads are fetched separately with the
 * WebView's cookies.
 */
package ru.valrevia.dengi

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray

/**
 * Добор чеков Ozon через встроенный браузер. Вход в Ozon пользователь делает сам,
 * приложение только читает страницу чека. Проходит очередь «ждут чека», по одному на экране.
 */
class BrauzerChekovActivity : ComponentActivity() {

    /**
     * Set inside the AndroidView factory and cleared in onDestroy; calls go through ?. so they do
     * nothing before the view exists or after it is gone.
     */
    private var veb: WebView? = null
    /**
     * Main-looper handler for the delayed page reads and for posting download results back to the
     * UI thread.
     */
    private val glavnyy = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.zagruzit(this)

        // Compose state, so changing these redraws the header, status line and button row; the
        // queue is re-read from BrauzerChekov on each step.
        var ochered by mutableStateOf(BrauzerChekov.zhdut(this))
        var status by mutableStateOf("Открываю первый чек…")
        var zhduVhoda by mutableStateOf(false)
        var dostal by mutableIntStateOf(0)
        // Plain var rather than Compose state; callbacks compare it by identity to detect that the
        // order changed while they waited.
        var tekushiy: BrauzerChekov.Zhdet? = null
        // Assigned on the loader thread; readers join zagruzka before using it.
        var ops: List<Operaciya> = emptyList()
        // Synchronized because the loader thread fills it while store calls on other threads
        // receive it.
        val zanyato = java.util.Collections.synchronizedSet(mutableSetOf<String>())
        val zagruzka = Thread {
            zanyato.addAll(Cheki.uidySChekom(this))
            val baza = Baza.poluchit(this)
            ops = baza.zaDniKromeSkrytyh(LocalDate.now().minusDays(400), LocalDate.now())
        }
        zagruzka.start()
        // Read attempts on the current page, reset for each new order and when the sign-in button
        // is pressed.
        var popytka = 0
        // Incremented whenever a page is deliberately loaded; a read scheduled under an older
        // value is ignored.
        var pokolenie = 0

        // Сколько раз не удалось прочитать чек по заказу; после трёх заказ больше не откладывается.
        val neudachi = mutableMapOf<String, Int>()
        // Takes the head of the persisted queue, so the current order must be removed first or the
        // same page opens again. Example: with dostal 2 and five orders waiting, the status reads
        // "Чек 3: … (осталось 5)".
        fun sleduyushiy() {
            ochered = BrauzerChekov.zhdut(this)
            val next = ochered.firstOrNull()
            if (next == null) {
                status = "Готово: достал чеков $dostal. Очередь пуста."
                tekushiy = null
                return
            }
            tekushiy = next
            popytka = 0
            zhduVhoda = false
            pokolenie++
            status = "Чек ${dostal + 1}: ${next.tema.take(40)}… (осталось ${ochered.size})"
            veb?.loadUrl(next.url)
        }

        // Keeps at most ten entries: the last nine stored ones plus the new one.
        fun zhurnal(s: String) {
            // Короткий понятный журнал для диагностики прямо на телефоне.
            val p = getSharedPreferences("dengi_otladka", Context.MODE_PRIVATE)
            val prev = (p.getString("brauzer", "") ?: "").split(" · ").takeLast(9)
            // "14:03:27.123" becomes "14:03".
            val t = LocalTime.now().toString().take(5)
            p.edit().putString("brauzer", (prev + "$t $s").joinToString(" · ")).apply()
        }

        // Clears every pending message on the handler first, so when several page-finished events
        // arrive only the last one produces a read.
        fun prochitat() {
            val cel = tekushiy ?: return
            val pok = pokolenie
            // Дадим странице дорисоваться, читаем после паузы.
            glavnyy.removeCallbacksAndMessages(null)
            glavnyy.postDelayed({
                // Drops the read if a new page was loaded or the order changed during the 2500 ms
                // wait.
                if (pok != pokolenie || tekushiy !== cel) return@postDelayed
                veb?.evaluateJavascript("(function(){return document.body ? document.body.innerText : ''})()") { raw ->
                    if (pok != pokolenie || tekushiy !== cel) return@evaluateJavascript
                    // evaluateJavascript hands back the value as a JSON string literal; wrapping
                    // it in brackets lets JSONArray decode it, and a parse failure gives empty
                    // text.
                    val tekst = runCatching { JSONArray("[$raw]").getString(0) }.getOrNull() ?: ""
                    // Words starting with "подар" or "бонус" are removed from the topic,
                    // case-insensitively, before it is passed to the parser.
                    val razbor = Cheki.razobrat(tekst, cel.ot, cel.tema.replace("(?iu)подар\\S*|бонус\\S*".toRegex(), ""))
                    if (razbor != null) {
                        zhurnal("чек ✓")
                        // Чек записываем в фоне.
                        Thread { zagruzka.join(); Pochta.zapisatChek(this, razbor, cel.id, tekst, cel.kogda, ops, zanyato) }.start()
                        BrauzerChekov.ubrat(this, cel.id)
                        dostal++
                        sleduyushiy()
                    } else if (BrauzerChekov.etoVhod(tekst)) {
                        // Logged only on the first detection, while zhduVhoda is still false.
                        if (!zhduVhoda) zhurnal("просит вход " + run { runCatching { URL(veb?.url ?: "").path }.getOrDefault("") })
                        zhduVhoda = true
                        status = "Войдите в Ozon прямо здесь, ниже (один раз). Когда войдёте — нажмите «Я вошёл»."
                    } else {
                        // Reads 1 and 2 reschedule; the third failure gives up. If zhduVhoda is
                        // already set, giving up does nothing and the page stays open.
                        popytka++
                        if (popytka < 3) prochitat() else if (!zhduVhoda) {
                            val start = run { runCatching { URL(veb?.url ?: "").host + URL(veb?.url ?: "").path }.getOrDefault("") }
                            val kusok = tekst.take(60).replace("\n", " ")
                            zhurnal("не понял $start «$kusok»")
                            Otladka.pochta(this, "браузер чеков: не понял страницу ${run { runCatching { URL(veb?.url ?: "").path }.getOrDefault("") }} · ${tekst.take(250)}")
                            // Убираем заказ из очереди; пока неудач меньше трёх — откладываем его на потом.
                            val cnt = (neudachi[cel.id] ?: 0) + 1
                            neudachi[cel.id] = cnt
                            BrauzerChekov.ubrat(this, cel.id)
                            if (cnt < 3) BrauzerChekov.otlozhit(this, cel)
                            status = "Эту страницу не понял — перехожу к следующему (отправьте отчёт, доучу)."
                            sleduyushiy()
                        }
                    }
                }
            }, 2500)
        }

        setContent {
            OazisTema {
                Surface(modifier = Modifier.fillMaxSize(), color = OazisCveta.fon) {
                Column(modifier = Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "🛒 Чеки Ozon: в очереди ${ochered.size}, достал $dostal",
                        fontSize = 16.sp,
                    )
                    Text(status, color = OazisCveta.zelenyyTemnyy, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        if (zhduVhoda) {
                            // Bumps the generation and resets attempts so reads from the previous
                            // load are discarded; with no current order the lambda returns without
                            // loading.
                            Button(onClick = {
                                zhduVhoda = false
                                popytka = 0
                                pokolenie++ ; status = "Открываю чек…"
                                veb?.loadUrl(tekushiy?.url ?: return@Button)
                            }) { Text("Я вошёл") }
                        }
                        // Removes the order, if any, before advancing, so sleduyushiy picks a
                        // different head.
                        TextButton(onClick = {
                            // Пропустить без чека: заказ уходит из очереди.
                            tekushiy?.let { BrauzerChekov.ubrat(this@BrauzerChekovActivity, it.id) }
                            sleduyushiy()
                        }) { Text("Пропустить") }
                        // Clears cookies and web storage for all sites; the loaded page is not
                        // reloaded.
                        TextButton(onClick = {
                            CookieManager.getInstance().removeAllCookies(null)
                            WebStorage.getInstance().deleteAllData()
                            status = "Вход в Ozon стёрт из телефона."
                        }) { Text("Выйти из Ozon") }
                        TextButton(onClick = { finish() }) { Text("Закрыть") }
                    }
                    Text(
                        "Вход в Ozon вы делаете сами, как в браузере; приложение его не видит — только читает страницу чека.",
                        fontSize = 11.sp,
                        color = OazisCveta.seryy,
                    )
                    // The factory runs once, creating the single WebView kept in veb.
                    AndroidView(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                val ua = settings.userAgentString
                                // Как обычный Chrome: убираем пометки WebView из User-Agent.
                                settings.userAgentString = ua.replace("; wv)", ")").replace("Version/\\d+\\.\\d+ ".toRegex(), "")
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                CookieManager.getInstance().setAcceptCookie(true)
                                webViewClient = object : WebViewClient() {
                                    // Every finished load, redirects included, calls prochitat;
                                    // its handler reset keeps only the newest read.
                                    override fun onPageFinished(v: WebView, url: String) { prochitat() }
                                    override fun onReceivedError(
                                        v: WebView, req: WebResourceRequest, err: WebResourceError
                                    ) {
                                        // Ошибка загрузки основной страницы: пишем в журнал и ждём действия пользователя.
                                        if (req.isForMainFrame) {
                                            zhurnal("ошибка загрузки ${err.errorCode} ${err.description}")
                                            status = "Страница не загрузилась: ${err.description}. Проверьте интернет / VPN и нажмите «Дальше»."
                                            // Reuses zhduVhoda so the reload button appears.
                                            zhduVhoda = true
                                        }
                                    }
                                }
                                // Чек приходит файлом (PDF) — скачиваем сами, читаем тем же разборщиком.
                                setDownloadListener { url, userAgent, _, _, _ ->
                                    val cel = tekushiy ?: return@setDownloadListener
                                    status = "Скачиваю файл чека…"
                                    Thread {
                                        val tekst = runCatching {
                                            val con = URL(url).openConnection() as HttpURLConnection
                                            con.setRequestProperty("User-Agent", userAgent)
                                            con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                                            con.inputStream.use { it.readNBytes(5_000_000) }
                                        }.getOrNull()
                                        val pdfTekst = if (tekst != null) Pdf.tekst(this@BrauzerChekovActivity, tekst) else null
                                        val prazbor = Cheki.razobrat(pdfTekst ?: "", cel.ot, cel.tema)
                                        // The store runs on this worker thread after joining the
                                        // loader; only UI state is posted back.
                                        if (prazbor != null) { zagruzka.join(); Pochta.zapisatChek(this@BrauzerChekovActivity, prazbor, cel.id, pdfTekst ?: "", cel.kogda, ops, zanyato) }
                                        glavnyy.post {
                                            if (prazbor != null) {
                                                zhurnal("PDF ✓")
                                                dostal++
                                                BrauzerChekov.ubrat(this@BrauzerChekovActivity, cel.id)
                                                sleduyushiy()
                                            } else {
                                                zhurnal("PDF не понял «${(pdfTekst ?: "").take(60).replace("\n", " ")}»")
                                                status = "Файл чека не разобрал — нажмите «Пропустить» или отправьте отчёт."
                                                // Shows the button again so the user can reload or
                                                // skip.
                                                zhduVhoda = true
                                            }
                                        }
                                    }.start()
                                }
                                // veb is assigned before the first step is posted, so loadUrl in
                                // sleduyushiy finds the view.
                                veb = this
                                glavnyy.post { sleduyushiy() }
                            }
                        },
                    )
                }
                }
            }
        }
    }

    /**
     * Pending reads are dropped before the WebView is destroyed so no delayed callback touches it;
     * matching runs on its own thread with the application context, and its errors are swallowed
     * by runCatching.
     */
    override fun onDestroy() {
        glavnyy.removeCallbacksAndMessages(null)
        veb?.destroy()
        veb = null
        // Сверяем ожидающие чеки в фоне.
        val app = applicationContext
        Thread { runCatching { Cheki.sopostavitOzhidayushchie(app) } }.start()
        super.onDestroy()
    }
}
