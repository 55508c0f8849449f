/*
 * A text button that asks before acting: tapping it opens an alert dialog, and only the confirm
 * button runs onDa, while cancelling or dismissing just closes the dialog.
 */
package ru.valrevia.dengi

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Кнопка удаления с подтверждением. */
@Composable
fun KnopkaUdalit(
    tekst: String,
    chto: String,
    cvet: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color(0xFFD32F2F),
    poyasnenie: String = "Это нельзя отменить.",
    onDa: () -> Unit,
) {
    // Remembered flag for whether the dialog is showing; it resets if the button leaves the
    // composition.
    var sprosit by remember { mutableStateOf(false) }
    TextButton(onClick = { sprosit = true }) { Text(tekst, color = cvet) }
    if (sprosit) {
        // Confirm clears the flag before calling onDa, so the dialog closes either way.
        AlertDialog(
            onDismissRequest = { sprosit = false },
            title = { Text("$tekst: $chto?") },
            text = { Text(poyasnenie) },
            confirmButton = {
                TextButton(onClick = { sprosit = false; onDa() }) {
                    // The confirm label stays red whatever cvet is, and lowercases tekst, so
                    // "Удалить" becomes "Да, удалить".
                    Text("Да, ${tekst.lowercase()}", color = Color(0xFFD32F2F))
                }
            },
            dismissButton = {
                TextButton(onClick = { sprosit = false }) { Text("Отмена") }
            },
        )
    }
}
