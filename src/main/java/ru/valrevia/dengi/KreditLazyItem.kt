/*
 * Passes obnovit straight to BlokKreditov with a fixed false second argument.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.Composable

@Composable
internal fun KreditLazyItem(
    obnovit: Int,
) {
    run {
        BlokKreditov(obnovit, false)
    }
}
