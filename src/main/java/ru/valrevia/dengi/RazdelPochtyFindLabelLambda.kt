/*
 * Labels the mail search button from idet: "Ищу…" while a search runs, the first-step prompt
 * otherwise.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RazdelPochtyFindLabelLambda(
    idet: MutableState<Boolean>,
) {
        Text(text = if (idet.value) "Ищу…" else "1. Найти чеки Ozon в почте")
}
