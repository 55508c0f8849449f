/*
 * Draws ops with DerevoGrupp, and writes whatever Operaciya its callback receives into
 * pravim.value for the caller to react to.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.OperaciiLazyItem(
    ops: List<Operaciya>,
    pravim: MutableState<Operaciya?>,
) {
        DerevoGrupp(ops) { pravim.value = it }
    }
