/*
 * Renders an input card whose spoken or typed phrase goes to the razobrat callback, tagged "golos"
 * for voice or "ruchnoy" for typed text. On the voice path, tapping the round button checks
 * RECORD_AUDIO and then starts Golos, asking for the permission first if needed. Tapping again
 * while Golos reports SLUSHAYU calls zakonchit, which hands its text to razobrat. The button
 * colour, icon, caption and live preview are all read from Golos fields each time the card
 * recomposes. On the text path, the draft is kept in saveable state and cleared after each
 * non-blank submit.
 */
package ru.valrevia.dengi

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Кнопка микрофона + строка ввода текстом. Распознанное передаётся в razobrat. */
@Composable
fun BlokVvoda(razobrat: (tekst: String, istochnik: String) -> Unit) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the typed draft across configuration changes such as rotation.
    var tekst by rememberSaveable { mutableStateOf("") }

    // The launcher is registered during composition so the click handler can launch it. Its
    // callback gets true when the user grants access and starts listening at once. On denial, a
    // long toast suggests typing instead.
    val zapros = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { dan -> if (dan) Golos.nachat(ctx) else Toast.makeText(
        ctx, "Без микрофона можно писать текстом: «кофе 250»", Toast.LENGTH_LONG).show() }

    // This one flag picks the button colour, the icon, the click action and whether the preview is
    // shown.
    val slushaem = Golos.sostoyanie == Golos.Sostoyanie.SLUSHAYU

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
    ) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Крупная кнопка микрофона
            Box(
                modifier = Modifier.size(84.dp).clip(CircleShape)
                    .background(if (slushaem) Color(0xFFD32F2F) else OazisCveta.zelenyy)
                    .clickable {
                        // The same button toggles. While listening, a tap stops recognition and
                        // the text given to zakonchit's callback is passed on as a "golos" entry.
                        if (slushaem) {
                            Golos.zakonchit { razobrat(it, "golos") }
                        } else {
                            // If the permission is already granted, no system dialog appears.
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) Golos.nachat(ctx)
                            else zapros.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(if (slushaem) "■" else "🎤", fontSize = 34.sp, color = Color.White)
            }

            Spacer(Modifier.height(8.dp))

            // GOTOVLYU and NET_MODELI share one caption, OSHIBKA shows the text of Golos.oshibka,
            // and every other state shows example phrases.
            val nadpis = when (Golos.sostoyanie) {
                Golos.Sostoyanie.SLUSHAYU -> "Слушаю… скажите и нажмите ■"
                Golos.Sostoyanie.GOTOVLYU, Golos.Sostoyanie.NET_MODELI -> "Готовлю распознавание…"
                Golos.Sostoyanie.OSHIBKA -> Golos.oshibka
                else -> "Скажите: «кофе 250», «такси 640 вчера», «зарплата 80 тысяч»"
            }
            Text(nadpis, color = OazisCveta.seryy, fontSize = 14.sp, textAlign = TextAlign.Center)

            // Живой набросок распознанного
            if (slushaem && (Golos.tekst + Golos.chastichno).isNotBlank()) {
                // Final and partial text are joined with a space and trimmed. For example, tekst
                // "кофе" with an empty chastichno shows «кофе» with no trailing space.
                Text(
                    "«${(Golos.tekst + " " + Golos.chastichno).trim()}»",
                    fontSize = 16.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            Spacer(Modifier.height(10.dp))
            // Запасной ввод текстом
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The keyboard Done action repeats the button's submit exactly: it ignores blank
                // input, sends the text, then clears the field.
                OutlinedTextField(
                    value = tekst, onValueChange = { tekst = it }, modifier = Modifier.weight(1f),
                    label = { Text("Или наберите: «кофе 250»") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (tekst.isNotBlank()) { razobrat(tekst, "ruchnoy"); tekst = "" } })
                )
                Spacer(Modifier.width(8.dp))
                // enabled uses the same isNotBlank check as onClick, so a field holding only
                // spaces keeps the button disabled.
                FilledTonalButton(onClick = { if (tekst.isNotBlank()) { razobrat(tekst, "ruchnoy"); tekst = "" } },
                    enabled = tekst.isNotBlank()) { Text("Запись") }
            }
        }
    }
}
