/*
 * Click callback that puts this kopilka into the shared kopilkaOkno state.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

class KopilkaOpenAction(private val kopilka: Kopilka, private val kopilkaOkno: MutableState<Kopilka?>) : () -> Unit {
    override fun invoke() { kopilkaOkno.value = kopilka }
}
