/*
 * Shows the heading above a project's list of points, with a longer hint for the avtomaty type.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TochkiHeaderItem(
    project: Proekt,
) {
    // Only the exact string avtomaty picks the text saying shared costs are spread by revenue
    // share; any other value gets the plain heading.
    Text(
        if (project.tip == "avtomaty") {
            "Автоматы (нажмите — подробно; общие расходы разнесены по доле выручки)"
        } else {
            "Точки (нажмите — подробно)"
        },
        Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.SemiBold,
    )
}
