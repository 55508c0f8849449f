/*
 * Shows a dialog that creates either a top-level project or, when roditel names a parent, a point
 * under that parent. The name, type and "ip" flag are held in remembered Compose state. Confirming
 * with a non-blank name passes the trimmed name, the type, the flag and the parent to
 * Proekty.sozdat, then calls zakryt to close the dialog.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OknoNovogoProekta(roditel: String, zakryt: () -> Unit) {
    val c = LocalContext.current
    var imya by remember { mutableStateOf("") }
    // An empty roditel means a top-level project. A point under a "kvartira" head is a "kvartira",
    // any other point is "avtomaty"; since the type chips are hidden for points, that type is
    // always the one saved.
    var tip by remember { mutableStateOf(if (roditel.isEmpty()) "drugoe"
        else if (Proekty.odin(c, roditel)?.tip == "kvartira") "kvartira" else "avtomaty") }
    // Starts as Biznes.vkl(c), so when that is off the hidden checkbox leaves the flag empty; only
    // top-level projects ever send "ip" to sozdat.
    var ip by remember { mutableStateOf(Biznes.vkl(c)) }
    // Dismissing by back or an outside tap calls zakryt without saving, while Создать ignores a
    // blank or whitespace-only name and keeps the dialog open.
    AlertDialog(onDismissRequest = zakryt,
        confirmButton = { TextButton(onClick = {
            if (imya.isNotBlank()) { Proekty.sozdat(c, imya.trim(), tip, if (roditel.isEmpty() && ip) "ip" else "", roditel); zakryt() }
        }) { Text("Создать") } },
        dismissButton = { TextButton(onClick = zakryt) { Text("Отмена") } },
        title = { Text(if (roditel.isEmpty()) "Новый проект" else "Новая точка") },
        text = {
            Column {
                OutlinedTextField(value = imya, onValueChange = { imya = it },
                    label = { Text(if (roditel.isEmpty()) "Название проекта" else "Название точки") },
                    singleLine = true)
                // Points get only the name field, so their type and flag stay at the initial
                // values.
                if (roditel.isEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each TIPY entry is a key and a label, and a chip shows as selected when
                        // its key equals tip.
                        Proekty.TIPY.forEach { (k, l) ->
                            FilterChip(selected = tip == k, onClick = { tip = k }, label = { Text(l) })
                        }
                    }
                    if (Biznes.vkl(c)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = ip, onCheckedChange = { ip = it })
                            Text("Деньги проекта — ИП")
                        }
                    }
                }
            }
        })
}
