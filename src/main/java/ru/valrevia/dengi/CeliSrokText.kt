/*
 * Label for the optional deadline: a placeholder while srok is null, otherwise the date formatted
 * with RU_DM followed by its year.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
internal fun RowScope.CeliSrokText(
    srok: MutableState<LocalDate?>
) {
        Text(
            text = if (srok.value == null) "Срок (необязательно)"
            else "Срок: ${srok.value!!.format(RU_DM)} ${srok.value!!.year}"
        )
}
