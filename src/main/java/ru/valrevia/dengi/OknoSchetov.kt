/*
 * Shows a dialog with the account balances drawn by RazdelOstatkov; both the "Готово" button and
 * dismissing the dialog call zakryt.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Окно «💳 Счета»: остатки по счетам (тот же раздел, что в «Ещё»).
@Composable
fun OknoSchetov(zakryt: () -> Unit) {
    // RazdelOstatkov sits inside a vertical scroll, so every balance can still be reached when the
    // list is taller than the dialog.
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = { TextButton(onClick = zakryt) { Text("Готово") } },
        title = { Text("💳 Счета") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { RazdelOstatkov() } },
    )
}
