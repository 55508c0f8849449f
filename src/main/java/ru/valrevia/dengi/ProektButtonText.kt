/*
 * Builds a row's label from a Proekt's emoji and imya, joined by one space.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProektButtonText(p: Proekt) {
    Text(p.emoji + " " + p.imya)
}
