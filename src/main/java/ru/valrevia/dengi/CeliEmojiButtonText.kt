package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class CeliEmojiButtonText(
    private val symbol: String,
    private val emoji: MutableState<String>
) {
    @Composable
    fun RowScope.Content() {
        // The selected symbol is shown in square brackets, matched by exact string equality.
        Text(
            text = if (symbol == emoji.value) "[$symbol]" else symbol,
            fontSize = 18.sp
        )
    }
}
