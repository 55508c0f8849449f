/*
 * Shows a dialog for setting one category's monthly spending limit. The field is prefilled from
 * Limity, and Save passes the parsed text to Limity.zapisat, calls Izmeneniya.otmetit and closes
 * through zakryt. Cancel or dismissal closes without writing anything.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

@Composable
fun OknoLimita(kat: String, zakryt: () -> Unit) {
    val context = LocalContext.current
    // The stored limit is read only once, inside remember, so recompositions keep what the user
    // typed. For example, a stored 150000 shows as "1500" after integer division by 100, while
    // null or a non-positive value shows an empty field.
    var summa by remember {
        val existing = Limity.limit(context, kat)
        mutableStateOf(if (existing == null || existing <= 0) "" else (existing / 100).toString())
    }
    // On confirm, a null from summaIzPolya is saved as 0L, which the hint text describes as no
    // limit.
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = {
            TextButton(onClick = {
                val value = summaIzPolya(summa)
                Limity.zapisat(context, kat, value ?: 0L)
                Izmeneniya.otmetit()
                zakryt()
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = zakryt) { Text("Отмена") } },
        title = { Text("${Kategorii.emoji(kat)} Лимит «$kat» в месяц") },
        text = {
            Column {
                Text(
                    "Предупрежу, когда потрачено 80 %, и если лимит пройден. Пусто или 0 — без лимита.",
                    fontSize = 14.sp
                )
                OutlinedTextField(
                    value = summa, onValueChange = { summa = it },
                    label = { Text("Сумма, ₽") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        }
    )
}
