/*
 * Labels the text toggle button from the shared podrobno flag: "Свернуть" while it is true, "Текст
 * письма" while it is false.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PodrobnoTextLambda(
    podrobno: MutableState<Boolean>,
) {
        Text(text = if (podrobno.value) "Свернуть" else "Текст письма", fontSize = 12.sp)
}
