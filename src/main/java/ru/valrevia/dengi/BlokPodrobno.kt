/*
 * Shows details for one operation: its bank text with service markers stripped, a hide or restore
 * action chosen by its state, and a button opening OknoVsegda. Hiding and restoring write through
 * Baza.poluchit, mark a change with Izmeneniya.otmetit, then call zakryt so the caller closes the
 * block.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex

// Raw bank text without the internal service markers
fun tekstBanka(o: Operaciya): String =
    o.syroe.replace(Regex("\\|(pr|imp|orig|iz|kr):[^|]*\\|"), " ")
        .replace(Regex("vyp:\\S+"), " ")
        .removePrefix("[свой перевод?] ")
        .removePrefix("[двойное?] ")
        .replace("║", "·")
        .replace(Regex("\\s+"), " ").trim()

@Composable
fun BlokPodrobno(o: Operaciya, zakryt: () -> Unit) {
    val ctx = LocalContext.current
    // An operation with an empty uid renders nothing at all.
    if (o.uid.isEmpty()) return
    val syroe = tekstBanka(o)
    // If cleaning leaves only markers, the bank line is skipped.
    if (syroe.isNotEmpty()) {
        Text("Из банка: $syroe", color = OazisCveta.seryy, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp))
    }
    // Remembered so the dialog flag survives recomposition.
    var pokazatOknoVsegda by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.Top) {
        // A hidden operation ("skryto") offers restoring instead of hiding.
        if (o.sostoyanie == "skryto") {
            TextButton(onClick = {
                Baza.poluchit(ctx).vernut(o); Izmeneniya.otmetit(); zakryt()
            }) { Text("Вернуть") }
        } else {
            KnopkaUdalit("Скрыть", "«${o.opisanie}» из учёта", OazisCveta.seryy,
                "Запись останется (видна в «Показать скрытые»), но не будет считаться.") {
                Baza.poluchit(ctx).skryt(o.id); Izmeneniya.otmetit(); zakryt()
            }
        }
        TextButton(onClick = { pokazatOknoVsegda = true }) {
            // Only the first 18 characters of the description are shown; shorter ones appear
            // whole.
            Text("Всегда относить «${o.opisanie.take(18)}»…", fontSize = 12.sp)
        }
    }
    // Closing the dialog also closes this block through zakryt.
    if (pokazatOknoVsegda) OknoVsegda(o) { pokazatOknoVsegda = false; zakryt() }
}
