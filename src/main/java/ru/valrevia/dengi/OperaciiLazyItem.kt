package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OperaciiLazyItem(
    private val ops: List<Operaciya>,
    private val pravim: MutableState<Operaciya?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Selecting an operation in the tree stores it in pravim.
        DerevoGrupp(ops) { pravim.value = it }
    }
}
