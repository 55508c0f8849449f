/*
 * A suspend entry point that forwards to Testery.blokVedushchegoObnovit with the same context and
 * state holders.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun blokVedushchegoObnovitEffect(
    c: Context,
    spisok: MutableState<List<Testery.Tester>?>,
    oshibka: MutableState<Boolean>,
) = Testery.blokVedushchegoObnovit(c,spisok,oshibka)
