/*
 * Records bank-like notifications and SMS as JSON lines in an app file and exports them for
 * sharing. A collection window is kept as an end timestamp under the "do" preference; zapisat and
 * zapisatSms do not check it. Both build a record and pass it to dobavit, which appends it and
 * trims the file. vse reads the lines back, newest first, and attaches the mark and comment stored
 * in preferences under keys built from each record's id. dlyaOtpravki re-serializes those records,
 * and otpravit gives the bytes to the otpravitel hook or to a share chooser.
 */
package ru.valrevia.dengi

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.notification.StatusBarNotification
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant

/** Сбор уведомлений и SMS для настройки разбора банковских push.
 *  Сбор включается на DNEY суток; записи хранятся построчно в JSONL-файле. */
object SborPushey {

    /** Длина окна сбора в сутках. */
    const val DNEY = 7
    /** Сколько последних записей остаётся при обрезке разросшегося файла. */
    const val MAKS = 1000

    /** Необязательный перехват отправки; по умолчанию файл уходит
     *  через системное окно выбора получателя Android. */
    @Volatile var otpravitel: ((Context, String, ByteArray) -> String)? = null

    // Сумма в рублях: цифры с пробелами, необязательные копейки и знак валюты.
    private val SUMMA = Regex("\\d[\\d\\s\u00a0]*([.,]\\d{1,2})?\\s?(\u20bd|\u0440\u0443\u0431|\u0440\\.|RUB)",
        RegexOption.IGNORE_CASE)

    /**
     * otmetka and kommentariy are not stored in the file; vse fills them from preferences, and
     * they are empty when nothing was saved for the id.
     */
    data class Zapis(
        val id: Long, val kogda: Long, val istochnik: String, val prilozhenie: String,
        val bank: String, val polya: JSONObject, val chtoSdelali: String,
        val otmetka: String, val kommentariy: String)

    private fun prefs(c: Context) = c.getSharedPreferences("dengi_sbor_pushey", Context.MODE_PRIVATE)
    private fun fayl(c: Context) = File(c.filesDir, "sbor_pushey.jsonl")

    /** Сбор включён, пока время не вышло. */
    fun vkl(c: Context) = prefs(c).getLong("do", 0L) > System.currentTimeMillis()
    /**
     * Returns 0 when collection was never enabled or was switched off.
     */
    fun doKogda(c: Context) = prefs(c).getLong("do", 0L)
    /**
     * The window is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms from now. The Long factor keeps the
     * product from overflowing Int.
     */
    fun vklyuchit(c: Context) = prefs(c).edit().putLong("do", System.currentTimeMillis() +
        DNEY * 24 * 60 * 60 * 1000L).apply()
    /**
     * Zero is never greater than the current time, so vkl becomes false at once.
     */
    fun vyklyuchit(c: Context) = prefs(c).edit().putLong("do", 0L).apply()

    /** Текстовые поля Notification и отсортированный список ключей его extras. */
    fun polya(n: Notification): JSONObject {
        // extras can be null, so each read below is guarded and the result may hold only the
        // ticker and category.
        val e = n.extras
        // A blank or missing value yields null, so its key is left out of the JSON.
        fun stroka(klyuch: String, imya: String): Pair<String, String>? =
            e?.getCharSequence(klyuch)?.toString()?.takeIf { it.isNotBlank() }?.let { imya to it }

        val o = JSONObject()
        listOf(
            Notification.EXTRA_TITLE to "zagolovok",
            Notification.EXTRA_TITLE_BIG to "zagolovok_bolshoy",
            Notification.EXTRA_TEXT to "tekst",
            Notification.EXTRA_BIG_TEXT to "tekst_bolshoy",
            Notification.EXTRA_SUB_TEXT to "podtekst",
            Notification.EXTRA_INFO_TEXT to "info",
            Notification.EXTRA_SUMMARY_TEXT to "svodka")
            .forEach { (k, imya) -> stroka(k, imya)?.let { (x, v) -> o.put(x, v) } }
        // Null lines become empty strings, so the array keeps the original positions.
        e?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.let { strocki ->
            o.put("stroki", JSONArray(strocki.map { it?.toString().orEmpty() }))
        }
        // Из сообщений-Bundle берётся только их `text`.
        e?.getParcelableArray(Notification.EXTRA_MESSAGES)?.let { soobshcheniya ->
            o.put("soobshcheniya", JSONArray(soobshcheniya.mapNotNull {
                (it as? Bundle)?.getCharSequence("text")?.toString()
            }))
        }
        n.tickerText?.toString()?.takeIf { it.isNotBlank() }?.let { o.put("tiker", it) }
        n.category?.let { o.put("kategoriya_android", it) }
        // Sorting the key names keeps the listing stable across records with the same extras.
        e?.let { b -> o.put("klyuchi", JSONArray(b.keySet().sorted())) }
        return o
    }

    /**
     * Synchronized on the object, so an append cannot interleave with another append or with the
     * rewrite during trimming.
     */
    @Synchronized
    private fun dobavit(c: Context, z: JSONObject) {
        val f = fayl(c)
        // Trimming runs only after an append pushes the file past 3,000,000 bytes. With 1,500
        // lines, the first 500 are dropped.
        f.appendText(z.toString() + "\n")
        // Файл больше ~3 МБ обрезается до последних MAKS строк.
        if (f.length() > 3_000_000L) f.writeText(
            f.readLines().takeLast(MAKS).joinToString("\n", postfix = "\n"))
    }

    /** Без известного банка уведомление пишется, только если в нём есть сумма. */
    fun zapisat(c: Context, sbn: StatusBarNotification, paket: String, prilozhenie: String?,
                bank: String?, chtoSdelali: String) {
        val n = sbn.notification ?: return
        val polya = polya(n)
        // The sum regex runs over the serialized JSON of all fields, so text such as "1 500,00 ₽"
        // in any field lets a record from an unknown bank through.
        if (bank == null && !SUMMA.containsMatchIn(polya.toString())) return
        // The nanoTime id later serves as the preference key suffix for marks and comments. When
        // the notification has no post time, the current time is used.
        dobavit(c, JSONObject()
            .put("id", System.nanoTime())
            .put("kogda", if (sbn.postTime > 0) sbn.postTime else System.currentTimeMillis())
            .put("istochnik", "push")
            .put("paket", paket)
            .put("prilozhenie", prilozhenie ?: paket)
            .put("bank", bank ?: "")
            .put("kanal", n.channelId ?: "")
            .put("polya", polya)
            .put("chto_sdelali", chtoSdelali))
    }

    fun zapisatSms(c: Context, ot: String, bank: String, tekst: String, kogda: Long, chtoSdelali: String) {
        dobavit(c, JSONObject()
            .put("id", System.nanoTime())
            .put("kogda", kogda)
            .put("istochnik", "sms")
            .put("paket", "sms:$ot")
            .put("prilozhenie", "СМС $ot")
            .put("bank", bank)
            .put("polya", JSONObject().put("tekst", tekst))
            .put("chto_sdelali", chtoSdelali))
    }

    fun vse(c: Context): List<Zapis> {
        // A missing file means there are no records, not an error.
        val f = fayl(c); if (!f.isFile) return emptyList()
        val p = prefs(c)
        // A line that fails to parse, or lacks id or kogda, is dropped silently. reversed puts the
        // last appended record first.
        return f.readLines().mapNotNull { s -> runCatching {
            val o = JSONObject(s); val id = o.getLong("id")
            Zapis(id, o.getLong("kogda"), o.optString("istochnik"), o.optString("prilozhenie"),
                o.optString("bank"), o.optJSONObject("polya") ?: JSONObject(),
                o.optString("chto_sdelali"), p.getString("o$id", "") ?: "",
                p.getString("k$id", "") ?: "")
        }.getOrNull() }.reversed()
    }

    fun otmetit(c: Context, id: Long, otmetka: String) =
        prefs(c).edit().putString("o$id", otmetka).apply()
    fun kommentarij(c: Context, id: Long, t: String) =
        prefs(c).edit().putString("k$id", t).apply()

    /**
     * Clearing the preferences erases every mark and comment. The window end is read first and
     * written back, so an active collection continues.
     */
    fun udalitVse(c: Context) {
        fayl(c).delete()
        val konecSbora = doKogda(c)
        prefs(c).edit().clear().putLong("do", konecSbora).apply()
    }

    /**
     * Records are joined without a trailing newline, and kogda becomes an ISO-8601 UTC string.
     * With no records the result is an empty array, which otpravit checks.
     */
    fun dlyaOtpravki(c: Context): ByteArray =
        vse(c).joinToString("\n") { z ->
            JSONObject()
                .put("kogda", Instant.ofEpochMilli(z.kogda).toString())
                .put("istochnik", z.istochnik)
                .put("prilozhenie", z.prilozhenie)
                .put("bank", z.bank)
                .put("polya", z.polya)
                .put("chto_sdelali", z.chtoSdelali)
                .put("otmetka", z.otmetka)
                .put("kommentariy", z.kommentariy)
                .toString()
        }.toByteArray(Charsets.UTF_8)

    /**
     * Returns a message for the user rather than a status code.
     */
    fun otpravit(c: Context): String {
        val bytes = dlyaOtpravki(c)
        if (bytes.isEmpty()) return "Пока нечего отправлять"
        val imya = "sbor-pushey-${System.currentTimeMillis()}.jsonl"
        // When the hook is set, its string is returned, and no cache file or intent is created.
        otpravitel?.let { return it(c, imya, bytes) }
        val dir = File(c.cacheDir, "otpravka").apply { mkdirs() }
        val fail = File(dir, imya).apply { writeBytes(bytes) }
        // The file must be under a path the FileProvider authority from Prilozhenie.fayly exposes,
        // or getUriForFile throws.
        val uri = FileProvider.getUriForFile(c, Prilozhenie.fayly(c), fail)
        val intent = Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets a non-activity context start the chooser.
        c.startActivity(Intent.createChooser(intent, "Отправить сбор уведомлений")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return "Выберите, куда отправить"
    }
}
