/*
 * Writes the Riski.vozrazheniya text for the obligation and Svoi.fio(c) into shablon.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState

fun ShablonVozrazhenie(o: Obyazatelstvo, c: Context, shablon: MutableState<String?>) {
    run {
        shablon.value = Riski.vozrazheniya(o, Svoi.fio(c))
    }
}
