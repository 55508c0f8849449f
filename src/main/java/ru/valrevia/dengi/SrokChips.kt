/*
 * Renders term-choice filter chips in a flow row, all sharing one integer state.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/** Chips for choosing the term: 3, 12 or 24. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.SrokChips(srok: MutableIntState) {
    for (v in listOf(3, 12, 24)) {
        // Exactly one chip is selected when srok matches a listed value; otherwise none is.
        val on = srok.intValue == v
        // Clicking stores v, e.g. 12, so that chip becomes selected and the others clear on
        // recomposition.
        FilterChip(
            selected = on,
            onClick = remember(v) { { srok.intValue = v } },
            label = { Text("${v}м") },
        )
    }
}
