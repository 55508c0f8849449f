/*
 * Builds a click handler that sets the given project as the opened one.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

internal fun OtkrytayTochkaClick(
    project: Proekt,
    openedProject: MutableState<Proekt?>,
): () -> Unit = {
        openedProject.value = project
}
