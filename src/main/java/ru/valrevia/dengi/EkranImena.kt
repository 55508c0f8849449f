/*
 * Shows each string in varianty as a chip in a wrapping row, and tapping one passes that string
 * with the tag "ruchnoy" to razobrat.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// Варианты фразы после «не понял»: нажатие разбирает вариант, как набранный пальцем.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LazyItemScope.EkranImena(varianty: MutableState<List<String>>, razobrat: (String, String) -> Unit) {
    // Chips wrap onto new lines as needed, 6 dp apart within a row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Reading varianty.value here redraws the chips when the list is replaced, and an empty
        // list draws none.
        for (v in varianty.value) AssistChip(onClick = { razobrat(v, "ruchnoy") }, label = { Text(v) })
    }
}
