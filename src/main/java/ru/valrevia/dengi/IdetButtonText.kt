/*
 * Renders a row's button label that switches between two fixed texts.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.IdetButtonText(idet: MutableState<Boolean>) {
    // Reading idet.value here makes the label recompose whenever it changes.
    Text(if (idet.value) "Разбираю почту…" else "Разобрать всю почту")
}
