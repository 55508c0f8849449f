/*
 * A function object whose invocation forwards to Testery.blokVedushchegoObnovit, so a refresh with
 * captured state can be passed wherever a () -> Unit is expected.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BlokVedushchegoObnovitRef(
    private val c: Context,
    private val spisok: MutableState<List<Testery.Tester>?>,
    private val oshibka: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = Testery.blokVedushchegoObnovit(c,spisok,oshibka)
}
