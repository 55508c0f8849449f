/*
 * Builds a click handler that writes the project's uid into the shared otkryt state.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

internal fun ProektOtkrytieKlik(p: Proekt, otkryt: MutableState<String?>): () -> Unit = {
        otkryt.value = p.uid
}
