/*
 * Keeps a family budget in step across phones through a relay server. A shared 26-character code
 * yields two things: a family id (a SHA-256 hash) for the server address, and an AES-GCM key, so
 * the relay only handles that id and encrypted lines. Database edits call izmenilos, which
 * schedules one sinhr five seconds later on a single daemon thread, and sinhrFon runs sinhr on
 * demand. Each sinhr first posts pending own records, deletions and a one-time greeting, then
 * fetches lines after the stored "posle" counter and applies other members' records. State lives
 * in the "dengi_semya" preferences, and sinhr is synchronized on this object, as is the delayed
 * task, so exchanges never overlap.
 */
package ru.valrevia.dengi

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Семейный бюджет: общий код (26 знаков) на телефонах семьи. Записи шифруются
 * ключом из кода и идут через сервер-ретранслятор; сервер видит только
 * номер семьи (хэш кода) и зашифрованные строки.
 * Своя сторона в базе: kOtpravke/otpravleno, udalennyeKOtpravke, prinyatOtSemi, udalitOtSemi.
 */
object Semya {
    /**
     * Stripped from scanned text in prisoedinitsya and prepended in tekstQr.
     */
    private const val PREFIKS = "DENGI-SEMYA:"
    /**
     * Exactly 32 symbols, so each character carries 5 bits; prisoedinitsya rejects any character
     * outside this set.
     */
    private const val ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    private fun prefs(c: Context) = c.getSharedPreferences("dengi_semya", Context.MODE_PRIVATE)

    /** Адрес ретранслятора: настройка «relay», иначе этот компьютер. */
    private fun adres(c: Context): String =
        (prefs(c).getString("relay", null) ?: "http://127.0.0.1:8765").trimEnd('/')

    /**
     * A null code means this phone is in no family, and vklyuchena, sinhr and tekstQr all key off
     * that.
     */
    private fun kod(c: Context): String? = prefs(c).getString("kod", null)

    fun vklyuchena(c: Context): Boolean = kod(c) != null

    fun imya(c: Context): String = prefs(c).getString("imya", "") ?: ""

    // ── Запуск и фоновый обмен ──────────────────────────────────────────

    @Volatile private var app: Context? = null
    /**
     * True while a delayed exchange is pending, so further izmenilos calls within those five
     * seconds add no second task.
     */
    @Volatile private var zhdet = false
    /**
     * One daemon thread runs delayed and on-demand exchanges in submission order, and does not
     * keep the process alive.
     */
    private val fon = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "semya").apply { isDaemon = true } }

    /** Запомнить приложение (для izmenilos) и применить взгляд «свои / вся семья». */
    fun zapusk(c: Context) {
        app = c.applicationContext
        // Baza.tolkoMoi becomes true only when a family is joined and the whole-family view is
        // switched off.
        Baza.tolkoMoi = vklyuchena(c) && !vsyaSemya(c)
    }

    /** База что-то поменяла — через несколько секунд отправить (одним обменом на пачку правок). */
    fun izmenilos() {
        // Until zapusk has stored the application context, changes are ignored.
        val c = app ?: return
        if (zhdet || !vklyuchena(c)) return
        // The task clears zhdet before running sinhr, so edits made during an exchange schedule
        // another one.
        zhdet = true
        // Приложение берём в момент обмена, под тем же замком, что и sinhr.
        fon.schedule({ zhdet = false; synchronized(this) { app?.let { runCatching { sinhr(it) } } } }, 5, TimeUnit.SECONDS)
    }

    /** Обмен в фоне; [gotovo] — на главном потоке после него. */
    fun sinhrFon(c: Context, gotovo: (() -> Unit)? = null) {
        val a = c.applicationContext
        fon.execute {
            // runCatching swallows any failure, so gotovo is still posted afterwards.
            runCatching { sinhr(a) }
            if (gotovo != null) Handler(Looper.getMainLooper()).post(gotovo)
        }
    }

    /** Один обмен с ретранслятором: отправить своё, принять чужое. */
    @Synchronized
    fun sinhr(c: Context) {
        // Without a family code there is nothing to exchange.
        val kod = kod(c) ?: return
        val p = prefs(c)
        val ya = p.getString("ya", "") ?: ""
        val imya = imya(c)
        val baza = Baza.poluchit(c)
        val adres = "${adres(c)}/semya/${semyaId(kod)}"
        val klyuch = klyuch(kod)
        // A mutable copy, so names seen in incoming lines can be added and written back at the
        // end.
        val uchastniki = uchastniki(c).toMutableMap()
        try {
            // 1. Своё — наружу.
            val ops = baza.kOtpravke()
            val udal = baza.udalennyeKOtpravke()
            val privet = p.getBoolean("privet", false)
            val stroki = mutableListOf<String>()
            // The greeting only announces id and name; "privet" is set by vstupit and cleared
            // after a successful POST.
            if (privet) stroki += zakryt(klyuch, JSONObject().put("tip", "privet").put("ot", ya).put("imya", imya))
            for ((o, izm) in ops) {
                // Своя запись уходит под своим именем, чужая — под именем её автора.
                val avtorId = if (o.avtor.isEmpty()) ya else uchastniki.entries.firstOrNull { it.value == o.avtor }?.key ?: ""
                stroki += zakryt(klyuch, vJson(o).put("tip", "op").put("ot", ya).put("imya", imya)
                    .put("avtor", o.avtor.ifEmpty { imya }).put("avtorId", avtorId).put("izmeneno", izm))
            }
            for ((uid, kogda) in udal) {
                stroki += zakryt(klyuch, JSONObject().put("tip", "udal").put("ot", ya).put("imya", imya)
                    .put("uid", uid).put("kogda", kogda))
            }
            // Records are marked sent only after zapros returns. If the POST throws, ops and
            // deletions stay pending and go out again next time.
            if (stroki.isNotEmpty()) {
                zapros("POST", adres, ya, stroki.joinToString("\n"))
                baza.otpravleno(ops.map { it.first.uid })
                baza.udalennyeOtpravleny(udal.map { it.first })
                if (privet) p.edit().putBoolean("privet", false).apply()
            }

            // 2. Чужое — внутрь.
            var posle = p.getLong("posle", 0L)
            var skleeno = p.getInt("skleeno", 0)
            var bylo = false
            // Each reply line must be "number<TAB>sender id<TAB>encrypted payload"; anything else
            // is skipped.
            for (s in zapros("GET", "$adres?posle=$posle", ya, null).split('\n')) {
                val chasti = s.split('\t')
                if (chasti.size != 3) continue
                val nomer = chasti[0].toLongOrNull() ?: continue
                // The counter advances even for own or unreadable lines, so they are not fetched
                // again.
                if (nomer > posle) posle = nomer
                // Lines this phone posted itself are skipped by sender id.
                if (chasti[1] == ya) continue
                // Чужим ключом (или испорченное) не расшифровать — пропускаем.
                val j = otkryt(klyuch, chasti[2]) ?: continue
                val ot = j.optString("ot").ifEmpty { chasti[1] }
                j.optString("imya").takeIf { it.isNotEmpty() }?.let { uchastniki[ot] = it }
                // Запись без нужного поля или с неверной датой тоже пропускаем, иначе обмен вставал
                // бы на ней навсегда.
                try {
                    when (j.optString("tip")) {
                        "op" -> {
                            // A record whose author is this phone is stored with an empty author,
                            // i.e. as its own again.
                            val avtor = if (j.optString("avtorId") == ya) "" else j.optString("avtor")
                            val r = baza.prinyatOtSemi(izJson(j).copy(avtor = avtor), j.getLong("izmeneno"))
                            // A duplicate bank record is not inserted a second time but is counted
                            // for skleeno.
                            if (r == Baza.Prinyato.DUBL) skleeno++
                            if (r == Baza.Prinyato.NOVAYA || r == Baza.Prinyato.OBNOVLENA) bylo = true
                        }
                        "udal" -> if (baza.udalitOtSemi(j.getString("uid"))) bylo = true
                    }
                } catch (e: JSONException) {
                } catch (e: DateTimeParseException) {
                }
            }
            // Drops this phone's own id if it got into the member map.
            uchastniki.remove(ya)
            val u = JSONObject(); uchastniki.forEach { (k, v) -> u.put(k, v) }
            // Counter, names and status are saved only after the whole exchange succeeds. A
            // failure leaves "posle" unchanged, so the same lines are fetched again.
            p.edit().putLong("posle", posle).putInt("skleeno", skleeno).putString("uchastniki", u.toString())
                .putLong("obmen", System.currentTimeMillis()).putInt("oshibka", 0).apply()
            if (bylo) Izmeneniya.otmetit()
        } catch (e: OtvetServera) {
            // OtvetServera is an IOException, so it must be caught before the general branch
            // below; the HTTP status is stored.
            p.edit().putInt("oshibka", e.kod).apply()
        } catch (e: IOException) {
            // Network failures are recorded as -1.
            p.edit().putInt("oshibka", -1).apply()
        }
    }

    /**
     * Carries a non-200 HTTP status through the IOException path.
     */
    private class OtvetServera(val kod: Int) : IOException("HTTP $kod")

    /**
     * Returns the response body decoded as UTF-8, and throws OtvetServera on any status other than
     * 200.
     */
    private fun zapros(metod: String, adres: String, ya: String, telo: String?): String {
        val s = URL(adres).openConnection() as HttpURLConnection
        try {
            s.requestMethod = metod
            s.connectTimeout = 15_000; s.readTimeout = 30_000
            // The relay receives this phone's own id in the X-Ot header.
            s.setRequestProperty("X-Ot", ya)
            if (telo != null) {
                s.doOutput = true
                s.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                s.outputStream.use { it.write(telo.toByteArray(Charsets.UTF_8)) }
            }
            val kod = s.responseCode
            if (kod != 200) throw OtvetServera(kod)
            return s.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // The connection is released even when the request throws.
            s.disconnect()
        }
    }

    // ── Вступление и выход ──────────────────────────────────────────────

    /** Новая семья: случайный код из 26 знаков. */
    fun sozdat(c: Context, imya: String) {
        // 128 random bits are the whole secret.
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 128 бит по 5 бит на знак — 26 знаков.
        var bity = 0; var ostatok = 0
        val kod = StringBuilder()
        for (x in b) {
            // Only the low bits of ostatok are ever read, so its older high bits do not matter.
            ostatok = (ostatok shl 8) or (x.toInt() and 0xFF); bity += 8
            while (bity >= 5) { kod.append(ABC[(ostatok shr (bity - 5)) and 31]); bity -= 5 }
        }
        // 16 bytes give 128 bits, and 25 characters use 125 of them. The last 3 bits are shifted
        // left by 2 to form the 26th character.
        if (bity > 0) kod.append(ABC[(ostatok shl (5 - bity)) and 31])
        vstupit(c, kod.toString(), imya)
    }

    /** Войти по коду (набранному или с QR «DENGI-SEMYA:…»). Неверный код — false. */
    fun prisoedinitsya(c: Context, kod: String, imya: String): Boolean {
        // Example: " abcd-efgh ijkl…" becomes "ABCDEFGHIJKL…" once spaces and dashes are removed
        // and the text is upper-cased.
        val k = kod.trim().removePrefix(PREFIKS).replace(" ", "").replace("-", "").uppercase()
        if (k.length != 26 || k.any { it !in ABC }) return false
        vstupit(c, k, imya)
        return true
    }

    private fun vstupit(c: Context, kod: String, imya: String) {
        // commit writes before returning; resetting "posle" to 0 makes the first exchange fetch
        // the family's whole history.
        prefs(c).edit()
            .putString("kod", kod).putString("imya", imya.trim())
            .putString("ya", Baza.novyyUid())
            .putLong("posle", 0L).putBoolean("privet", true)
            .remove("uchastniki").remove("oshibka").remove("obmen").remove("skleeno")
            .commit()
        // Все свои записи — к отправке новой семье.
        Baza.poluchit(c).vsyoKOtpravke()
        // Stores the context for izmenilos, then starts the first exchange.
        zapusk(c)
        sinhrFon(c)
    }

    /** Выйти; [zabyt] — удалить и записи других участников. */
    fun vyyti(c: Context, zabyt: Boolean) {
        // Name and the whole-family setting are kept for a later rejoin.
        prefs(c).edit()
            .remove("kod").remove("ya").remove("posle").remove("privet")
            .remove("uchastniki").remove("oshibka").remove("obmen").remove("skleeno")
            .commit()
        // Rows with a non-empty author are records received from other members.
        if (zabyt) Baza.poluchit(c).writableDatabase.delete("operacii", "avtor != ''", null)
        // With the code gone, zapusk switches Baza.tolkoMoi off.
        zapusk(c)
        Izmeneniya.otmetit()
    }

    fun tekstQr(c: Context): String? = kod(c)?.let { PREFIKS + it }

    // ── Состояние для экрана ────────────────────────────────────────────

    /** Другие участники: их номер → имя. */
    fun uchastniki(c: Context): Map<String, String> {
        // Missing or corrupt JSON yields an empty map.
        val j = runCatching { JSONObject(prefs(c).getString("uchastniki", null) ?: "{}") }.getOrNull() ?: return emptyMap()
        return j.keys().asSequence().associateWith { j.getString(it) }
    }

    /** Код ответа сервера при последнем неудачном обмене (−1 — не достучались), 0 — всё хорошо. */
    fun oshibka(c: Context): Int = prefs(c).getInt("oshibka", 0)

    fun posledniyObmen(c: Context): Long = prefs(c).getLong("obmen", 0L)

    /** Сколько банковских дублей (одна покупка у двоих) не заведено второй раз. */
    fun skleeno(c: Context): Int = prefs(c).getInt("skleeno", 0)

    /** Итоги на всю семью (да) или только свои записи. */
    fun vsyaSemya(c: Context): Boolean = prefs(c).getBoolean("vsya", true)

    fun zapisatVsyaSemya(c: Context, da: Boolean) {
        prefs(c).edit().putBoolean("vsya", da).apply()
        // Same rule as in zapusk.
        Baza.tolkoMoi = vklyuchena(c) && !da
    }

    // ── Шифрование и перевод записей ────────────────────────────────────

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    /** Номер семьи на сервере: по нему кода не восстановить. */
    private fun semyaId(kod: String) =
        URLEncoder.encode(sha("semya:$kod").take(16).joinToString("") { "%02x".format(it) }, "UTF-8")

    /**
     * The key is SHA-256 of "klyuch:" plus the code, 32 bytes for AES-256. It uses a different
     * prefix than the family id, so the two hashes differ.
     */
    private fun klyuch(kod: String) = SecretKeySpec(sha("klyuch:$kod"), "AES")

    /**
     * Uses a fresh 12-byte nonce per line and returns Base64 of the nonce followed by the
     * ciphertext and its 128-bit tag.
     */
    private fun zakryt(k: SecretKeySpec, j: JSONObject): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sh = Cipher.getInstance("AES/GCM/NoPadding")
        sh.init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + sh.doFinal(j.toString().toByteArray(Charsets.UTF_8)))
    }

    /**
     * Reads the first 12 bytes as the nonce; bad Base64, a wrong key, a failed tag or invalid JSON
     * all give null.
     */
    private fun otkryt(k: SecretKeySpec, s: String): JSONObject? = try {
        val b = Base64.getDecoder().decode(s)
        val sh = Cipher.getInstance("AES/GCM/NoPadding")
        sh.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, b, 0, 12))
        JSONObject(sh.doFinal(b, 12, b.size - 12).toString(Charsets.UTF_8))
    } catch (e: Exception) {
        null
    }

    /**
     * A null vremya is written as JSON null, which izJson checks with isNull.
     */
    private fun vJson(o: Operaciya) = JSONObject()
        .put("summa", o.summa).put("dohod", o.dohod).put("kategoriya", o.kategoriya)
        .put("opisanie", o.opisanie).put("den", o.den.toString()).put("vremya", o.vremya ?: JSONObject.NULL)
        .put("istochnik", o.istochnik).put("bank", o.bank).put("karta", o.karta)
        .put("sostoyanie", o.sostoyanie).put("syroe", o.syroe).put("uid", o.uid)
        .put("sozdano", o.sozdano).put("koshelek", o.koshelek).put("proekt", o.proekt)
        .put("gruppa", o.gruppa).put("podkat", o.podkat)

    /**
     * A missing field throws JSONException and a bad date throws DateTimeParseException, and sinhr
     * catches both. The author is set afterwards by sinhr via copy.
     */
    private fun izJson(j: JSONObject) = Operaciya(
        summa = j.getLong("summa"), dohod = j.getBoolean("dohod"), kategoriya = j.getString("kategoriya"),
        opisanie = j.getString("opisanie"), den = java.time.LocalDate.parse(j.getString("den")),
        vremya = if (j.isNull("vremya")) null else j.getString("vremya"),
        istochnik = j.getString("istochnik"), bank = j.getString("bank"), karta = j.getString("karta"),
        sostoyanie = j.getString("sostoyanie"), syroe = j.getString("syroe"), uid = j.getString("uid"),
        sozdano = j.getLong("sozdano"), koshelek = j.getString("koshelek"), proekt = j.getString("proekt"),
        gruppa = j.getString("gruppa"), podkat = j.getString("podkat"),
    )
}
