/*
 * Shows a screen for answering one task that is waiting for confirmation, found by the "id" extra;
 * the activity closes at once if the task is missing or not in state "podtverdit". With audio
 * permission granted, a background thread runs Vopros.razgovor, posts each status string to the
 * main thread and finishes the activity when the conversation returns. The two answer buttons
 * apply their choice through Vopros.primenit before finishing.
 */
package ru.valrevia.dengi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Экран ответа на операцию, ожидающую подтверждения: голосом или кнопками.
 */
class OtvetActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kontekst = this
        Tema.zagruzit(kontekst)
        // A missing intent or extra yields 0, which goes to the lookup like any other id.
        val id = intent?.getLongExtra("id", 0) ?: 0
        val zadacha = Baza.poluchit(kontekst).odna(id)?.takeIf { it.sostoyanie == "podtverdit" }
        if (zadacha == null) { finish(); return }
        // Compose state local to onCreate; it is written only inside runOnUiThread, so content
        // below recomposes with each new status, and an empty value falls back to a fixed prompt.
        var sostoyanie by mutableStateOf("")
        val mikrofon = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (mikrofon) {
            // Голосовой разговор идёт в фоне; когда он закончится, экран закрывается.
            Thread {
                Vopros.razgovor(kontekst, zadacha) { s -> runOnUiThread { sostoyanie = s } }
                runOnUiThread { finish() }
            }.start()
        }
        setContent {
            OazisTema {
                OknoOtveta(
                    zadacha,
                    sostoyanie.ifEmpty {
                        if (mikrofon) "Готовлю голос…"
                        else "Разрешите микрофон в приложении, чтобы отвечать голосом"
                    },
                    { Vopros.primenit(kontekst, zadacha, Vopros.Otvet.Da); finish() },
                    { Vopros.primenit(kontekst, zadacha, Vopros.Otvet.NeMoe); finish() },
                    { finish() },
                )
            }
        }
    }
}
