/*
 * Builds a Riski.sohraneniePm text from the obligation, Svoi.fio and this year's income averaged
 * per elapsed month (in April, dohody/4), and stores it in shablon.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.math.max

fun ShablonSohranenie(
    o: Obyazatelstvo,
    c: Context,
    seg: LocalDate,
    shablon: MutableState<String?>,
) {
    run {
        val ip = Biznes.zaGod(c)
        val pm = Riski.sohraneniePm(o, Svoi.fio(c), ip.dohody / max(1, seg.monthValue))
        shablon.value = pm
    }
}
