/*
 * Builds a handler that puts the row's obyekt into rashodOkno when invoked.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableState

internal fun OpenRashodLambda(s: SezonStroka, rashodOkno: MutableState<String?>): () -> Unit = {
    run { rashodOkno.value = s.obyekt }
}
