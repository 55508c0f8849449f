/*
 * Callable object that, when invoked, stores its obligation into the shared okno state.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

class OknoOpen(private val o: Obyazatelstvo, private val okno: MutableState<Obyazatelstvo?>) : () -> Unit {
    override fun invoke() {
        okno.value = o
    }
}
