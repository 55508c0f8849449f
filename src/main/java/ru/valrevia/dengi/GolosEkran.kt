/*
 * Builds the voice-assistant settings section as one composable that keeps three pieces of screen
 * state: the chosen speech mode, whether hands-free answering is on, and the voice-test status
 * text. Mode chips pass each choice to Vopros as soon as it is tapped. The switch turns on only
 * through a permission request, and it calls Pomoshchnik.vklyuchit only after the microphone is
 * granted. The test button calls Rech.skazat on a worker thread and posts the result back to the
 * main looper.
 */
package ru.valrevia.dengi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Раздел настроек голосового помощника «на что это?»:
 * - режим озвучивания вопроса (Vopros.rezhim);
 * - переключатель ответа голосом без рук; запрос RECORD_AUDIO живёт здесь;
 * - проба голоса: кнопка и текст о результате.
 */
@Composable
fun RazdelGolosa() {
    val kontekst = LocalContext.current
    // Both initial values are read only when the composable first enters composition, because
    // remember has no keys. Changes made elsewhere are not seen until the composable is recreated.
    var rezhim by remember { mutableStateOf(Vopros.rezhim(kontekst)) }
    var pomoshchnik by remember { mutableStateOf(Pomoshchnik.vklyuchen(kontekst)) }
    // An empty string means there is nothing to show, and the status line at the bottom is hidden.
    var proboContent by remember { mutableStateOf("") }

    // The launcher is remembered across recompositions. Its callback runs after the system
    // permission dialog closes.
    val zaprosPrav = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val mikrofon = grants[Manifest.permission.RECORD_AUDIO] == true ||
            kontekst.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // The microphone counts as granted if the result map says so or if the permission is
        // already held, so a map without the key still passes. Notification permission is not
        // checked, so refusing only that still enables the assistant.
        if (mikrofon) {
            Pomoshchnik.vklyuchit(kontekst)
            pomoshchnik = true
        } else {
            // The state is not changed on refusal, so the switch stays off.
            Toast.makeText(kontekst, "Без микрофона помощник не услышит ответ", Toast.LENGTH_LONG).show()
        }
    }

    Razdel("🗣", "Голос: «на что это?»") {
        Text(
            "Пришла трата из банка — спросить вслух: «Сбер. Минус 1290 рублей, Авито. " +
            "Это маркетплейсы?»",
            fontSize = 14.sp
        )

        // Выбор режима озвучивания: ровно один из трёх, сохраняется сразу
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps a stored value to its label. Selection compares rezhim with the
            // stored value, so a value outside these three leaves no chip selected.
            listOf(
                "nikogda" to "Никогда",
                "naushniki" to "В наушниках",
                "vsegda" to "Всегда"
            ).forEach { (znach, metka) ->
                FilterChip(
                    selected = rezhim == znach,
                    onClick = {
                        rezhim = znach
                        Vopros.zapisatRezhim(kontekst, znach)
                    },
                    label = { Text(metka, fontSize = 11.sp) }
                )
                Spacer(Modifier.width(6.dp))
            }
        }
        Text(
            "«В наушниках» — слышите только вы. Во время разговора по телефону помощник " +
            "молчит, музыка на время вопроса встаёт на паузу.",
            fontSize = 12.sp, color = OazisCveta.seryy
        )

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Отвечать голосом без рук", fontSize = 15.sp)
                Text(
                    "Значок в шторке; микрофон включается только чтобы выслушать ответ. " +
                    "Ответы: «да», «продукты», «не моё», «потом».",
                    fontSize = 12.sp, color = OazisCveta.seryy
                )
            }
            // The switch shows pomoshchnik, not the tap itself. Switching on only starts the
            // permission request, and the thumb moves once the callback sets the state.
            Switch(
                checked = pomoshchnik,
                onCheckedChange = { vklyuchit ->
                    if (vklyuchit) {
                        val prava = buildList {
                            add(Manifest.permission.RECORD_AUDIO)
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU), so older systems are asked for RECORD_AUDIO alone.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        zaprosPrav.launch(prava.toTypedArray())
                    } else {
                        // Switching off takes effect at once and asks for nothing.
                        Pomoshchnik.vyklyuchit(kontekst)
                        pomoshchnik = false
                    }
                }
            )
        }
        Text(
            "Без этого переключателя ответить голосом можно кнопкой «🎤 Голосом» " +
            "в уведомлении «Верно?».",
            fontSize = 12.sp, color = OazisCveta.seryy
        )

        // The waiting hint is set before the thread starts, so it shows while the speech engine
        // prepares.
        OutlinedButton(onClick = {
            proboContent = "Готовлю голос (первый раз — до 10 секунд)…"
            Thread {
                // This call runs off the main thread because it can block for several seconds.
                val ok = Rech.skazat(
                    kontekst,
                    "Сбер. Минус 1290 рублей, AVITO. Это маркетплейсы?"
                )
                // The Compose state is written on the main thread through this handler, not from
                // the worker thread.
                Handler(Looper.getMainLooper()).post {
                    // Пустая строка — голос прозвучал; иначе — подсказка о возможной причине
                    proboContent = if (ok) "" else
                        "Голос не запустился (или идёт разговор по телефону)"
                }
            }.start()
        }) { Text("🔊 Проба голоса") }
        // The line shows the waiting hint or the failure text, and disappears after a successful
        // test.
        if (proboContent.isNotEmpty()) {
            Text(proboContent, fontSize = 12.sp, color = OazisCveta.seryy)
        }
    }
}
