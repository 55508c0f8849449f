/*
 * Updates the app from a remote folder. najti downloads a signed version list through
 * ZashchitaObnovleniy, parses it and picks the highest code above the installed one. proverit runs
 * that check silently. obnovitSeychas also downloads the APK, verifies it and hands it to the
 * system installer, and Knopka runs a check on demand. The work runs on plain threads, and every
 * state change they make is posted to the main looper. There, Okno reads novaya, otlozheno and
 * soobshchenie and shows either a progress or error message or an offer to update.
 */
package ru.valrevia.dengi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Самообновление тестовой версии: подписанный список версий (istoriya-versiy.json + .sig)
 * и файлы лежат по адресу скачивания тестовой версии (Podelitsya.SSYLKA_TEST; адрес —
 * настройка obnovlenie_adres в dengi). Подпись списка и хэш/подпись APK проверяет
 * ZashchitaObnovleniy; без проверки ничего не ставится.
 */
object Obnovlenie {
    /** Запись подписанного списка версий. */
    class Versiya(val kod: Long, val imya: String, val fayl: String, val chto: String)

    /** Найденная новая версия (Compose-состояние для Okno). */
    private var novaya by mutableStateOf<Versiya?>(null)
    /**
     * Set when the offer is dismissed or accepted, which hides the offer dialog. A later
     * successful find resets it to false.
     */
    private var otlozheno by mutableStateOf(false)
    /** Что сейчас с обновлением: «Скачиваю…», ошибка проверки — показывает Okno. */
    private var soobshchenie by mutableStateOf<String?>(null)

    /**
     * Background threads post their writes to Compose state through this main-looper Handler, so
     * those writes happen on the UI thread.
     */
    private val glavnyy = Handler(Looper.getMainLooper())

    /** Адрес папки обновлений (с «/» на конце). */
    fun adres(c: Context): String =
        (c.getSharedPreferences("dengi", 0).getString("obnovlenie_adres", null) ?: Podelitsya.SSYLKA_TEST)
            .let { if (it.endsWith("/")) it else "$it/" }

    /**
     * Returns the installed version code. API 28 and above use longVersionCode; older versions use
     * the int versionCode widened to Long.
     */
    private fun tekushiyKod(c: Context): Long {
        val inf = c.packageManager.getPackageInfo(c.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= 28) inf.longVersionCode else inf.versionCode.toLong()
    }

    /** Скачать и проверить список; новейшая версия новее установленной или null. */
    private fun najti(c: Context): Versiya? {
        val tekst = ZashchitaObnovleniy.spisok(adres(c))   // бросает SecurityException при чужой подписи
        val versii = JSONObject(tekst).getJSONArray("versii")
        // Missing fields become 0 or an empty string through optLong and optString instead of
        // failing the parse.
        val vse = (0 until versii.length()).map { versii.getJSONObject(it) }.map {
            Versiya(it.optLong("kod"), it.optString("versiya"), it.optString("fayl"), it.optString("chto"))
        }
        // Entries with a blank file name are skipped. Example: with 12 installed and list codes
        // 11, 13 and 15, the result is 15. If every code is 12 or lower, the result is null.
        return vse.filter { it.kod > tekushiyKod(c) && it.fayl.isNotBlank() }.maxByOrNull { it.kod }
    }

    /** Тихая проверка: нашлась новая версия — Okno предложит обновиться. */
    fun proverit(c: Context) {
        // The thread works with the application context rather than the one passed in.
        val app = c.applicationContext
        Thread {
            // Any failure, a bad signature included, is dropped without a message. Only a found
            // version changes state, and it also clears otlozheno so the offer shows again.
            runCatching { najti(app) }.onSuccess { v ->
                glavnyy.post { if (v != null) { novaya = v; otlozheno = false } }
            }
        }.start()
    }

    /** Скачать новую версию, проверить и открыть установку. */
    fun obnovitSeychas(activity: Activity) {
        // Set on the calling thread before the worker starts, so Okno shows the dialog at once.
        soobshchenie = "Проверяю обновление…"
        Thread {
            // itog holds the message to show at the end. Null means the installer was reached and
            // nothing more is posted.
            val itog: String? = try {
                val v = najti(activity)
                if (v == null) "Новой версии нет — у вас последняя."
                else {
                    glavnyy.post { soobshchenie = "Скачиваю ${v.imya}…" }
                    // The APK goes to cache/obnovlenie under the last path segment of fayl, so
                    // «builds/app-13.apk» is saved as app-13.apk.
                    val apk = File(File(activity.cacheDir, "obnovlenie").apply { mkdirs() }, v.fayl.substringAfterLast('/'))
                    skachat(adres(activity) + v.fayl, apk)
                    // Runs after the download and before postavit. A failed check throws, and the
                    // install step is then never reached.
                    ZashchitaObnovleniy.proverit(activity, v.fayl, apk)   // хэш и ключ подписи
                    glavnyy.post { soobshchenie = null; postavit(activity, apk) }
                    null
                }
            } catch (e: SecurityException) {
                // A signature failure shows the exception's own message.
                e.message
            } catch (e: Exception) {
                "Нет связи с сервером обновлений."
            }
            if (itog != null) glavnyy.post { soobshchenie = itog }
        }.start()
    }

    private fun skachat(adres: String, v: File) {
        // Uses a 15 s connect timeout and a 60 s read timeout, with caches off so the response is
        // fetched fresh.
        val svyaz = URL(adres).openConnection() as HttpURLConnection
        svyaz.connectTimeout = 15000
        svyaz.readTimeout = 60000
        svyaz.useCaches = false
        // Both streams are closed by use, and an existing file with the same name is overwritten.
        svyaz.inputStream.use { vh -> v.outputStream().use { vh.copyTo(it) } }
    }

    /** Открыть системную установку проверенного APK. */
    private fun postavit(activity: Activity, apk: File) {
        // From API 26 the app needs the per-app install permission. Without it, the user is sent
        // to that settings screen and must press «Обновить» again, because nothing resumes by
        // itself.
        if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
            soobshchenie = "Разрешите установку из этого приложения и нажмите «Обновить» ещё раз."
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            )
            return
        }
        // The file is exposed through FileProvider under the authority from Prilozhenie.fayly. The
        // read grant lets the installer open it.
        val uri = FileProvider.getUriForFile(activity, Prilozhenie.fayly(activity), apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Окно «есть новая версия» и ход обновления. */
    @Composable
    fun Okno(activity: Activity) {
        // A pending message takes precedence. While it is set, only that dialog shows and the
        // version offer waits.
        soobshchenie?.let { s ->
            AlertDialog(
                onDismissRequest = { soobshchenie = null },
                confirmButton = { TextButton(onClick = { soobshchenie = null }) { Text("Понятно") } },
                title = { Text("Обновление") },
                text = { Text(s) },
            )
            return
        }
        val v = novaya ?: return
        if (otlozheno) return
        // Both buttons and a dismissal set otlozheno, so the offer stays hidden until proverit or
        // Knopka finds a version again. «Обновить» also starts obnovitSeychas.
        AlertDialog(
            onDismissRequest = { otlozheno = true },
            confirmButton = {
                TextButton(onClick = { otlozheno = true; obnovitSeychas(activity) }) { Text("Обновить") }
            },
            dismissButton = { TextButton(onClick = { otlozheno = true }) { Text("Позже") } },
            title = { Text("Есть новая версия ${v.imya}") },
            text = { if (v.chto.isNotBlank()) Text(v.chto) },
        )
    }

    /** Кнопка «Проверить обновление» в разделе «О приложении». */
    @Composable
    fun Knopka(ctx: Context) {
        // otvet holds the result text under the button. zhdu disables the button while a check
        // runs, so this button starts only one thread at a time.
        var otvet by remember { mutableStateOf<String?>(null) }
        var zhdu by remember { mutableStateOf(false) }
        Column {
            OutlinedButton(
                enabled = !zhdu,
                onClick = {
                    zhdu = true
                    otvet = "Проверяю…"
                    Thread {
                        val tekst = try {
                            val v = najti(ctx)
                            // A found version is also published to novaya, so Okno offers it as
                            // well.
                            glavnyy.post { if (v != null) { novaya = v; otlozheno = false } }
                            if (v == null) "Новой версии нет — у вас последняя." else "Есть новая версия ${v.imya}."
                        } catch (e: SecurityException) {
                            e.message ?: "Список версий не прошёл проверку."
                        } catch (e: Exception) {
                            "Нет связи с сервером обновлений."
                        }
                        // The result text and re-enabling the button are posted together to the
                        // main thread.
                        glavnyy.post { otvet = tekst; zhdu = false }
                    }.start()
                }
            ) { Text("Проверить обновление") }
            otvet?.let { Text(it, fontSize = 13.sp, color = OazisCveta.seryy) }
        }
    }
}
