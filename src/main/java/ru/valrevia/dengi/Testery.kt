/*
 * Keeps test-build access only in memory and grants it from the invite server's replies. Each
 * server call goes through zapros on a new thread, and its JSON reply, or null on any failure,
 * comes back on the main thread. prinyat turns a reply into the dopushchen and vedushchiy flags
 * and bumps izmeneniya so composables that read it redraw. mozhno also needs the id in
 * preferences, which only a successful voyti writes. The leader calls send that id to list, block
 * or invite testers.
 */
package ru.valrevia.dengi

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.valrevia.testery.ServerTesterov
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Вход в тестовую версию. Пускает только сервер входа тестировщиков: mozhno() верно лишь
 * после его ответа «допущен» в этом запуске; ничего в настройках доступ не открывает.
 * Пока не пустили — вместо приложения EkranVhoda (код приглашения).
 * Ведущему — список тестировщиков с блокировкой (BlokVedushchego).
 */
object Testery {
    /**
     * Preferences file holding the "id" issued by the server and the last typed "imya"; moiId and
     * EkranVhoda read them, and voyti writes both.
     */
    private const val FAYL = "dengi_testery"
    private const val PORA = 10 * 60_000L   // как часто переспрашивать сервер

    /** Тестировщик в списке ведущего. byl — когда заходил (мс), 0 — неизвестно. */
    class Tester(
        val id: String,
        val imya: String,
        val status: String,
        val vedushchiy: Boolean,
        val model: String,
        val versiya: String,
        val byl: Long,
        val priglasil: String,
    )

    /** Растёт при каждом ответе сервера: чтение в композиции перерисовывает экран. */
    var izmeneniya by mutableIntStateOf(0)
        private set

    // Только из ответа сервера и только в памяти.
    @Volatile private var dopushchen = false
    /**
     * Compose state, so BlokVedushchego appears or disappears by itself when a reply changes the
     * role.
     */
    private var vedushchiy by mutableStateOf(false)
    @Volatile private var poslednyaya = 0L

    /**
     * Every zapros callback is posted here, so a gotovo may write Compose state and touch views
     * directly.
     */
    private val glavnyy = Handler(Looper.getMainLooper())

    /**
     * Empty until a login has succeeded; an empty id makes mozhno false and makes proverit skip
     * the network.
     */
    private fun moiId(c: Context) =
        c.getSharedPreferences(FAYL, Context.MODE_PRIVATE).getString("id", "") ?: ""

    private fun versiya(c: Context) =
        runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull() ?: ""

    /** Запрос к серверу входа в фоне; ответ (null — нет связи) — в главном потоке. */
    private fun zapros(deystvie: String, polya: Map<String, String>, gotovo: (JSONObject?) -> Unit) {
        // Each request gets its own thread, with no queue or cancel, so replies to several calls
        // may arrive in any order.
        Thread {
            val otvet = runCatching { JSONObject(ServerTesterov.zapros(deystvie, polya)) }.getOrNull()
            glavnyy.post { gotovo(otvet) }
        }.start()
    }

    /** Пускать ли в приложение. */
    fun mozhno(c: Context): Boolean = dopushchen && moiId(c).isNotEmpty()

    /** Прочитать ответ «допущен/нет» и перерисовать. */
    private fun prinyat(otvet: JSONObject?) {
        // Access is granted only for a reply with ok true whose status is not "zablokirovan"; a
        // null reply, ok false or a blocked status all deny it.
        dopushchen = otvet != null && otvet.optBoolean("ok") && otvet.optString("status") != "zablokirovan"
        // The && stops before otvet!! whenever dopushchen is false, so the non-null assertion is
        // reached only when a reply is present.
        vedushchiy = dopushchen && otvet!!.optBoolean("vedushchiy")
        izmeneniya++
    }

    /** Переспросить сервер, допущено ли это устройство. */
    fun proverit(c: Context) {
        // Stamped before the request starts, so after a failed or slow check proveritEsliPora
        // still waits a full PORA before asking again.
        poslednyaya = System.currentTimeMillis()
        val id = moiId(c)
        // Without an id, prinyat(null) runs at once on the calling thread and denies access.
        if (id.isEmpty()) { prinyat(null); return }
        zapros("proverka", mapOf("id" to id, "versiya" to versiya(c)), ::prinyat)
    }

    /** proverit, если с прошлой проверки прошло больше PORA. */
    fun proveritEsliPora(c: Context) {
        // poslednyaya starts at 0, so the difference is the whole clock and the first call always
        // checks; after that it checks only once 10 × 60 000 = 600 000 ms have passed.
        if (System.currentTimeMillis() - poslednyaya >= PORA) proverit(c)
    }

    /** Вход по коду приглашения; [gotovo] получает текст отказа или null при успехе. */
    private fun voyti(c: Context, kod: String, imya: String, gotovo: (String?) -> Unit) {
        zapros(
            "vhod",
            mapOf("kod" to kod, "imya" to imya, "model" to Build.MODEL, "versiya" to versiya(c))
        ) { otvet ->
            if (otvet != null && otvet.optBoolean("ok") && otvet.optString("id").isNotEmpty()) {
                // apply() updates the in-memory preferences at once, so mozhno sees the new id as
                // soon as prinyat below admits the device; poslednyaya is then stamped so no
                // recheck follows straight away.
                c.getSharedPreferences(FAYL, Context.MODE_PRIVATE).edit()
                    .putString("id", otvet.optString("id")).putString("imya", imya).apply()
                poslednyaya = System.currentTimeMillis()
                prinyat(otvet)
                gotovo(null)
            } else {
                // A non-blank "oshibka" from the server is shown as is; a null reply, or a refusal
                // without that text, falls back to the no-connection message.
                gotovo(otvet?.optString("oshibka")?.takeIf { it.isNotBlank() } ?: "Нет связи с сервером.")
            }
        }
    }

    /** Экран вместо приложения, пока сервер не пустил: ввод кода приглашения. */
    @Composable
    fun EkranVhoda(activity: Activity) {
        var kod by remember { mutableStateOf("") }
        var imya by remember {
            mutableStateOf(activity.getSharedPreferences(FAYL, Context.MODE_PRIVATE).getString("imya", "") ?: "")
        }
        // zhdu disables the button while a request is in flight, and otkaz holds the refusal text
        // shown under it.
        var zhdu by remember { mutableStateOf(false) }
        var otkaz by remember { mutableStateOf<String?>(null) }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🧪 Деньги — тестовая версия", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = OazisCveta.tekst)
            Text(
                "Тестовая версия открывается по приглашению. Введите код, который прислал ведущий тестировщик.",
                fontSize = 14.sp, color = OazisCveta.seryy,
            )
            OutlinedTextField(
                value = kod, onValueChange = { kod = it; otkaz = null },
                label = { Text("Код приглашения") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = imya, onValueChange = { imya = it },
                label = { Text("Ваше имя (увидит ведущий)") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The callback runs on the main thread and sets otkaz to null on success; admission
            // itself arrives separately through prinyat.
            Button(
                onClick = {
                    zhdu = true
                    voyti(activity, kod.trim(), imya.trim()) { oshibka -> zhdu = false; otkaz = oshibka }
                },
                enabled = !zhdu,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (zhdu) "Проверяю…" else "Войти") }
            otkaz?.let { Text(it, color = Color(0xFFC62828), fontSize = 14.sp) }
        }
    }

    /** Код приглашения у сервера: (код, до какого числа) или null. */
    fun kodPriglasheniya(c: Context, gotovo: (Pair<String, String>?) -> Unit) {
        // Gives (kod, do) only for ok with a non-empty kod; do is an empty string when the reply
        // lacks it.
        zapros("priglashenie", mapOf("id" to moiId(c))) { otvet ->
            gotovo(
                if (otvet != null && otvet.optBoolean("ok") && otvet.optString("kod").isNotEmpty())
                    otvet.optString("kod") to otvet.optString("do")
                else null
            )
        }
    }

    /** Заблокировать ([zablokirovat]) или пустить тестировщика [id]; затем [gotovo]. */
    fun blok(c: Context, id: String, zablokirovat: Boolean, gotovo: () -> Unit) {
        // gotovo runs after any reply, including null, so the caller learns that the call finished
        // but not its outcome; blok is sent as "true" or "false".
        zapros("blok", mapOf("id" to moiId(c), "kogo" to id, "blok" to zablokirovat.toString())) { gotovo() }
    }

    /** Загрузить список тестировщиков ведущего в [spisok]; нет ответа — [oshibka]. */
    fun blokVedushchegoObnovit(
        c: Context,
        spisok: MutableState<List<Tester>?>,
        oshibka: MutableState<Boolean>,
    ) {
        // A null reply, ok false or a missing "testery" array sets oshibka and leaves the previous
        // spisok in place.
        zapros("spisok", mapOf("id" to moiId(c))) { otvet ->
            val mas = otvet?.takeIf { it.optBoolean("ok") }?.optJSONArray("testery")
            if (mas == null) { oshibka.value = true; return@zapros }
            oshibka.value = false
            spisok.value = (0 until mas.length()).map { i ->
                val t = mas.getJSONObject(i)
                // Missing fields become "" or false, and a missing "byl" becomes 0, which kogda
                // shows as empty.
                Tester(
                    t.optString("id"), t.optString("imya"), t.optString("status"),
                    t.optBoolean("vedushchiy"), t.optString("model"), t.optString("versiya"),
                    t.optLong("byl"), t.optString("priglasil"),
                )
            }
        }
    }

    /** Раздел ведущего на экране «Ещё»; другим не виден. */
    @Composable
    fun BlokVedushchego(ctx: Context) {
        // Returns before remember, so a non-leader keeps no list state; reading vedushchiy here
        // recomposes the block when the role changes.
        if (!vedushchiy) return
        val spisok = remember { mutableStateOf<List<Tester>?>(null) }
        val oshibka = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { blokVedushchegoObnovitEffect(ctx, spisok, oshibka) }
        Razdel("⭐", "Тестировщики") {
            BlokVedushchegoColumnContent(ctx, oshibka, spisok)(this)
        }
    }

    /** Когда тестировщик заходил: «был сегодня 14:35», «был 12.03»; 0 — пусто. */
    fun kogda(byl: Long): String {
        if (byl <= 0L) return ""
        val t = Instant.ofEpochMilli(byl).atZone(ZoneId.systemDefault())
        // Both sides use the device time zone: a visit earlier today at 14:35 gives "был сегодня
        // 14:35", and any other day gives "был 12.03" with no year.
        return if (t.toLocalDate() == LocalDate.now()) "был сегодня " + t.format(DateTimeFormatter.ofPattern("HH:mm"))
        else "был " + t.format(DateTimeFormatter.ofPattern("dd.MM"))
    }
}
