package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

/**
 * Stores this row's obyekt in the shared state for whoever observes rashodOkno.
 */
internal class OpenRashodLambda(private val s: SezonStroka, private val rashodOkno: MutableState<String?>) : () -> Unit {
    override fun invoke() { rashodOkno.value = s.obyekt }
}
