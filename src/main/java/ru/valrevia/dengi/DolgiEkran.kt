/*
 * Shows the user's debts as a composable block. It loads the list from Dolgi, totals what others
 * owe the user and what the user owes, and draws each debt as a card with reminder and close
 * buttons. A dialog adds new debts. The list is loaded again when the caller's refresh value or
 * the local counter izm changes. Each write through Dolgi.zakryt or Dolgi.dobavit increments izm,
 * so the next composition shows the updated list.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Блок «Долги»: итоги, список долгов с напоминанием и закрытием, диалог добавления.

@Composable
fun BlokDolgov(refresh: Int) {
    val context = LocalContext.current
    // Local change counter. Incrementing it after a write invalidates the remembered list below.
    var izm by remember { mutableIntStateOf(0) }
    // Keyed on both refresh and izm, so Dolgi.vse runs again only when one of them changes. For
    // example, closing a debt moves izm from 0 to 1 and triggers a reload.
    val spisok = remember(refresh, izm) { Dolgi.vse(context) }
    var novyy by remember { mutableStateOf(false) }

    Column(Modifier.padding(top = 24.dp)) {
        Text("🤝 Долги", color = OazisCveta.zelenyyTemnyy, fontSize = 22.sp,
            fontWeight = FontWeight.Bold)
        // The mne flag splits the list: true means someone owes the user, false means the user
        // owes someone. Each total sums summa over one side.
        val vamDolzhny = spisok.filter { it.mne }.sumOf { it.summa }
        val myDolzhny = spisok.filter { !it.mne }.sumOf { it.summa }
        // An empty list shows example phrases instead of two zero totals.
        Text(
            if (spisok.isEmpty())
                "Скажите «Саша должен мне 3000» или «я должен Лене 500». " +
                        "Пришёл перевод от Саши на ту же сумму — закрою сам."
            else "Вам должны ${Summa.tekst(vamDolzhny)} · вы должны ${Summa.tekst(myDolzhny)}",
            color = OazisCveta.seryy, fontSize = 13.sp,
        )
        spisok.forEach { dolg ->
            Card(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (dolg.mne) "${dolg.kto} → вам" else "вы → ${dolg.kto}",
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The description part is added only when it is non-empty. A 3000 debt
                        // with no description shows only the amount and the starting day.
                        Text(
                            Summa.tekst(dolg.summa) +
                                    (if (dolg.opisanie.isNotEmpty()) " · ${dolg.opisanie}" else "") +
                                    " · с ${podpisDnya(dolg.den)}",
                            color = OazisCveta.seryy, fontSize = 13.sp,
                        )
                    }
                    // The share button appears only for debts owed to the user. It sends the text
                    // built by Dolgi.tekstNapominaniya.
                    if (dolg.mne) {
                        TextButton({ podelitsyaTekstom(context, Dolgi.tekstNapominaniya(dolg)) }) {
                            Text("↗")
                        }
                    }
                    // Closes by id, then increments izm. Without that increment, the closed card
                    // would stay on screen until refresh changed.
                    TextButton({ Dolgi.zakryt(context, dolg.id); izm++ }) { Text("✓") }
                }
            }
        }
        OutlinedButton({ novyy = true }, Modifier.padding(top = 8.dp)) {
            Text("+ Долг")
        }
    }

    if (novyy) {
        // These states are remembered inside the novyy branch. They leave composition when the
        // dialog closes, so each new dialog starts with empty fields and mne set to true.
        var kto by remember { mutableStateOf("") }
        var summaText by remember { mutableStateOf("") }
        var mne by remember { mutableStateOf(true) }
        var za by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { novyy = false },
            confirmButton = {
                TextButton({
                    // Saving needs a parsed amount and a non-blank name. If summaIzPolya returns
                    // null or the name is blank, nothing is written and the dialog stays open.
                    val summa = summaIzPolya(summaText)
                    if (summa != null && kto.isNotBlank()) {
                        // Name and description are trimmed before storing. Only after a successful
                        // save does izm reload the list and the dialog close.
                        Dolgi.dobavit(context, kto.trim(), summa, mne, za.trim())
                        izm++; novyy = false
                    }
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton({ novyy = false }) { Text("Отмена") } },
            title = { Text("Новый долг") },
            text = {
                Column {
                    Row {
                        // The two chips act as one toggle over mne, so exactly one of them is
                        // selected.
                        FilterChip(mne, { mne = true }, { Text("вам должны") })
                        Spacer(Modifier.width(8.dp))
                        FilterChip(!mne, { mne = false }, { Text("я должен") })
                    }
                    OutlinedTextField(kto, { kto = it }, label = { Text("Кто") },
                        singleLine = true)
                    // The decimal keyboard only suggests numeric input. Whether the amount is
                    // valid is decided by summaIzPolya at save time.
                    OutlinedTextField(summaText, { summaText = it }, label = { Text("Сумма") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    OutlinedTextField(za, { za = it }, label = { Text("За что (необязательно)") },
                        singleLine = true)
                }
            },
        )
    }
}
