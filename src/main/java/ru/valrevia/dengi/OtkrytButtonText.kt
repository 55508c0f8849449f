package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.OtkrytButtonText(
    nazv: String,
    n: Int,
    vid: String,
    otkryt: MutableState<String?>,
) {
    // Arrow shows whether this group is the one currently expanded
    val otk = otkryt.value
    // A null otkryt never equals vid, so every group then shows ▼.
    Text("$nazv — $n " + if (otk == vid) "▲" else "▼")
}
