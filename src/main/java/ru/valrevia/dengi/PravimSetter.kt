/*
 * Stores the given operation in the shared state, replacing any previous value.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

fun PravimSetter(o: Operaciya, pravim: MutableState<Operaciya?>) {
 pravim.value = o
}
