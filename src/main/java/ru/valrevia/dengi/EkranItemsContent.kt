/*
 * Returns the item-drawing lambda for a lazy list: each index is looked up in items and drawn as a
 * half-transparent StrokaOperacii row, with a marked description and a suffixed day label.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import java.time.LocalDate

// Hidden operations are shown dimmed
fun EkranItemsContent(
    items: List<Operaciya>,
    segodnya: LocalDate,
    pravim: MutableState<Operaciya?>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val o: Operaciya = items[i]
    Box(
        Modifier.alpha(0.5f),
        contentAlignment = Alignment.TopStart, propagateMinConstraints = false
    ) {
        // The handler is remembered with o as its key, so it is rebuilt only when the operation in
        // that slot changes.
        StrokaOperacii(
            o.dohod, o.kategoriya, "⊘ " + o.opisanie, o.summa,
            podpisDnya(o.den, segodnya) + " · скрыта",
            remember(o) { EkranSegodnyaSelectOperation(o, pravim) }
        )
    }
}
