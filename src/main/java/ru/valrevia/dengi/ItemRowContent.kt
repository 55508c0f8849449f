package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one operation row per lazy-list index. Taps go to an EkranSegodnyaSelectOperation built
 * from that operation and pravim.
 */
internal class ItemRowContent(
    private val items: List<Operaciya>,
    private val pravim: MutableState<Operaciya?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            // index must lie within items, the list captured when this object was built.
            val operaciya = items[index]

            val dohod = operaciya.dohod
            val kategoriya = operaciya.kategoriya
            val opisanie = operaciya.opisanie
            val summa = operaciya.summa
            val s = podpisDnya(operaciya.den)

            // Tap handler is remembered per operation instance.
            // The action is rebuilt when there is no stored value or the operation is not equal to
            // the stored one.
            val function = remember(operaciya) { EkranSegodnyaSelectOperation(operaciya, pravim) }
            StrokaOperacii(dohod, kategoriya, opisanie, summa, s, function, null)
    }
}
