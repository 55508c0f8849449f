/*
 * Makes KartochkaBankov callable with a LazyItemScope, always passing it the obnovit value given
 * at construction.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class KartochkaBankovItem(private val obnovit: Int) {
    @Composable
    operator fun invoke(scope: LazyItemScope) { KartochkaBankov(obnovit) }
}
