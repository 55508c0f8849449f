/*
 * Shows one emoji choice as 18sp text, wrapping it in square brackets when it equals the currently
 * selected value held in emoji.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CeliEmojiButtonText(
    symbol: String,
    emoji: MutableState<String>
) {
        // For example, symbol "X" with emoji.value "X" shows "[X]", and any other symbol shows as
        // it is.
        Text(
            text = if (symbol == emoji.value) "[$symbol]" else symbol,
            fontSize = 18.sp
        )
}
