/*
 * Returns a click handler that stores o into the shared pravim state.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

fun EkranSegodnyaSelectOperation(o: Operaciya, pravim : MutableState<Operaciya?> ): () -> Unit = {
    pravim.value = o
}
