/*
 * Makes LentaProverte callable with a LazyItemScope, handing it the ozhidayut list given at
 * construction.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LentaOperaciyItem(
    private val ozhidayut: List<Operaciya>,
    private val pravim: MutableState<Operaciya?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The callback overwrites the shared pravim state with whatever operation LentaProverte
        // passes it.
        LentaProverte(ozhidayut, { o -> pravim.value = o })
    }
}
