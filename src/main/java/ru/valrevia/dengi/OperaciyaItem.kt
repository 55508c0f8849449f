/*
 * Draws the Operaciya at a given index as a StrokaOperacii, with a label from podpisDnya(den) and
 * a click that does nothing.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class OperaciyaItem(private val items: List<Operaciya>) {
    @Composable
    operator fun invoke(
        `$this$items`: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        val op = items[index]
        // NoOpAction is a single object, so the remembered click handler stays the same.
        StrokaOperacii(
            dohod = op.dohod,
            kategoriya = op.kategoriya,
            opisanie = op.opisanie,
            summa = op.summa,
            vremya = podpisDnya(op.den),
            onClick = remember { NoOpAction }
        )
    }
}
