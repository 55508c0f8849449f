package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Click callback that builds the objection text for o with Svoi.fio and stores it in shablon.
 */
class ShablonVozrazhenie(private val o: Obyazatelstvo, private val c: Context, private val shablon: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        shablon.value = Riski.vozrazheniya(o, Svoi.fio(c))
    }
}
