package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

internal class OtkrytayTochkaClick(
    private val project: Proekt,
    private val openedProject: MutableState<Proekt?>,
) : Function0<Unit> {
    /**
     * Each click replaces whatever project openedProject held with this one.
     */
    override fun invoke() {
        openedProject.value = project
    }
}
