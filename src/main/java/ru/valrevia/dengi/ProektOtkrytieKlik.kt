package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

/**
 * p is fixed when this is built; each call writes that project's uid into otkryt.
 */
internal class ProektOtkrytieKlik(val p: Proekt, val otkryt: MutableState<String?>) : Function0<Unit> {
    override operator fun invoke() {
        otkryt.value = p.uid
    }
}
