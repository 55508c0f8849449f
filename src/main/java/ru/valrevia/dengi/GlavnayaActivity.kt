package ru.valrevia.dengi

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay
import java.io.File

class GlavnayaActivity : ComponentActivity() {

    /**
     * Compose state. It is cleared through onVkladka once the screen has applied the tab, so the
     * same tab is not forced again.
     */
    private var vkladka0 by mutableStateOf<String?>(null)

    // Вкладку берём и из onNewIntent: activity может не пересоздаваться.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without the extra keeps the current tab.
        intent.getStringExtra("vkladka")?.let { vkladka0 = it }
        golosSVidzheta(intent)
        if (intent.getBooleanExtra("obnovit", false)) {
            Obnovlenie.obnovitSeychas(this)
        }
    }

    // Голос из виджета стартуем только при выданном RECORD_AUDIO.
    private fun golosSVidzheta(intent: Intent?) {
        if (intent?.getBooleanExtra("golos", false) == true &&
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Golos.nachat(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            vkladka0 = intent?.getStringExtra("vkladka")
            golosSVidzheta(intent)
        }

        // Тема — до setContent.
        Tema.zagruzit(this)
        try { Ostatki.obnovitFlagi(this) } catch (_: Throwable) {}

        // API 29+: запрещаем системе самой инвертировать цвета экранов.
        if (Build.VERSION.SDK_INT >= 29) window.decorView.isForceDarkAllowed = false

        Podpiska.pervyyZapusk(this)
        Golos.podgotovit(this)
        Uvedomleniya.kanal(this)
        Storozh.vernutSlushatelya(this)

        // Всё дисковое — в фон.
        Thread {
            Baza.poluchit(this).zabytTeksty()
            Podpiski.obnovit(this)

            // Разово сносим старые файлы и настройки нейросетей.
            val sp = getSharedPreferences("dengi", 0)
            if (!sp.getBoolean("ii_ubran", false)) {
                // A separate thread, so the repair and receipt matching below do not wait for file
                // deletion.
                Thread {
                    try {
                        File(noBackupFilesDir, "ii").deleteRecursively()
                        File(noBackupFilesDir, "smysl").deleteRecursively()
                        getExternalFilesDir(null)?.listFiles()
                            ?.filter { it.name.endsWith(".gguf") }
                            ?.forEach { it.delete() }
                        getSharedPreferences("dengi_ii", 0).edit().clear().apply()
                        getSharedPreferences("dengi_smysl", 0).edit().clear().apply()
                        // The flag is set only after every deletion ran without throwing. After a
                        // failure, the cleanup runs again on the next launch.
                        sp.edit().putBoolean("ii_ubran", true).apply()
                    } catch (_: Throwable) {}
                }.start()
            }

            // Автопочинка — один раз на отметку "pochinka_v", а не на каждом запуске.
            if (sp.getInt("pochinka_v", 0) != 64) {
                try { ru.valrevia.dengi.Pravila.avtopochinka(this) } catch (_: Throwable) {}
                sp.edit().putInt("pochinka_v", 64).apply()
            }
            try { Cheki.sopostavitOzhidayushchie(this) } catch (_: Throwable) {}
        }.start()

        // Переподключаем слушатель: живой экземпляр догоняет сразу, иначе просим rebind.
        val l = BankSlushatel.ekzemplyar
        if (l != null) l.dogonyat()
        else try {
            NotificationListenerService.requestRebind(
                ComponentName(this, BankSlushatel::class.java)
            )
        } catch (_: Throwable) {}

        Budilniki.vse(this)

        // Включаем помощника, только если он включён в настройках, но не работает.
        if (Pomoshchnik.vklyuchen(this) && !Pomoshchnik.rabotaet)
            try { Pomoshchnik.vklyuchit(this) } catch (_: Exception) {}
        // Тихая проверка «есть ли новая версия».
        Obnovlenie.proverit(this)
        Testery.proverit(this)

        // onNewIntent never calls setIntent, so getIntent here is still the launching intent.
        if (savedInstanceState == null && getIntent()?.getBooleanExtra("obnovit", false) == true)
            Obnovlenie.obnovitSeychas(this)

        Semya.zapusk(this)
        Semya.sinhrFon(this)

    setContent {

        // Каждые 10 минут — отметка изменений.
        LaunchedEffect(Unit) {
            // The first mark comes only after 10 minutes. Both loops end when the composition is
            // disposed.
            while (true) { delay(10 * 60_000L); ru.valrevia.dengi.Izmeneniya.otmetit() }
        }

        // Через 2 минуты и далее постоянно каждые 2 минуты — фоновая синхронизация.
        LaunchedEffect(Unit) {
            // sinhrFon already ran in onCreate, so the first repeat comes after the delay.
            delay(2 * 60_000L)
            while (true) {
                ru.valrevia.dengi.Semya.sinhrFon(this@GlavnayaActivity)
                ru.valrevia.dengi.Testery.proveritEsliPora(this@GlavnayaActivity)
                delay(2 * 60_000L)
            }
        }

        // Цвет статус-бара — один раз на смену темы, не каждый кадр.
        val temnaya = Tema.temnaya
        // Keyed on the theme flag, so it reruns only when the theme changes.
        LaunchedEffect(temnaya) {
            val c = WindowCompat.getInsetsController(window, window.decorView)
            c.isAppearanceLightStatusBars = !Tema.temnaya
            c.isAppearanceLightNavigationBars = !Tema.temnaya
        }

        OazisTema {
            Testery.izmeneniya   // чтение — перерисоваться, когда прислали список
            if (!Testery.mozhno(this)) {
                Testery.EkranVhoda(this)
            } else {
                Ekran(
                    Izmeneniya.nomer,
                    vkladka0,
                    otkryli = { vkladka0 = null }
                )
                Obnovlenie.Okno(this)
            }
        }
    }
    }

    // Прослушивание голоса прерываем, когда activity остановлена.
    override fun onStop() {
        super.onStop()
        // Only active listening is cancelled. Other voice states are left as they are.
        if (Golos.sostoyanie == Golos.Sostoyanie.SLUSHAYU) Golos.otmenit()
        Vidzhet.obnovit(this)
    }
}
