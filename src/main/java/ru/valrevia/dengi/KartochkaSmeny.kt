/*
 * Shows a shift card with a start button and a finish button, and renders nothing when
 * Taksi.proekt returns null. Finishing first opens a dialog that asks for the amount earned, then
 * passes it to Taksi.zakonchit. Each action stores Taksi's reply for display and bumps a counter,
 * so the shift text is read again from Taksi.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Карточка СМЕНЫ. Если проекта нет — не показывается вовсе.
 */
@Composable
fun KartochkaSmeny(index: Int) {
    val context = LocalContext.current
    // The project is looked up once per index. A null result returns before the card or dialog is
    // drawn.
    val proekt = remember(index) { Taksi.proekt(context) } ?: return
    // The counter's value means nothing by itself. It only serves as a key that forces tekst to be
    // recomputed.
    val izm = remember { mutableIntStateOf(0) }
    // Holds the last string returned by nachat or zakonchit. While it is empty, no reply line is
    // drawn.
    val otvet = remember { mutableStateOf("") }

    // Диалог «сколько заработал?» перед «закончил».
    val konec = remember { mutableStateOf(false) }
    // Текст смены перечитывается при каждом изменении счётчика
    val tekst = remember(izm.intValue, index) { Taksi.tekstSmeny(context) }

    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Когда за рулём",
                fontWeight = FontWeight.Bold, color = OazisCveta.tekst,
                style = MaterialTheme.typography.titleMedium, fontSize = 21.sp,
            )
            Text(
                tekst.orEmpty(), style = MaterialTheme.typography.bodyLarge,
                color = OazisCveta.tekst.copy(alpha = 0.8f), lineHeight = 26.sp, fontSize = 18.sp,
            )
            otvet.value.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = OazisCveta.tekst)
            }
            RyadKnopok {
                Knopka("Я сел в такси", "плюсую обороты", OazisCveta.solnce, ChernilaTekst) {
                    otvet.value = Taksi.nachat(context)
                    // The bump comes after nachat so the reread text reflects the started shift.
                    izm.intValue++
                }
                Knopka("Я закончил смену", "ночь уходит на смену",
                    OazisCveta.zelenyy, ChernilaTekst) {
                    // Перед закрытием смены спрашиваем сумму.
                    konec.value = true
                }
            }
        }
    }

    if (konec.value) {
        // Remembered inside the if, so the entered text leaves composition when the dialog closes
        // and each reopening starts empty.
        val s = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { konec.value = false },
            title = { Text("Закончить смену", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Сколько заработали за смену (если ещё не записали)?", fontSize = 14.sp)
                    OutlinedTextField(s.value, { s.value = it }, singleLine = true,
                        label = { Text("сумма, ₽") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
            },
            confirmButton = {
                TextButton({
                    // The reply is stored and the dialog closed before the counter bump.
                    // Dismissing or pressing Потом only closes the dialog without calling
                    // zakonchit.
                    otvet.value = Taksi.zakonchit(context, summaIzPolya(s.value)); konec.value = false; izm.intValue++
                }) { Text("Записали") }
            },
            dismissButton = {
                TextButton({ konec.value = false }) { Text("Потом") }
            },
        )
    }
}
