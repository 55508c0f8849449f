package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class KreditLazyItem(
    private val obnovit: Int,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // obnovit is passed through unchanged; the second argument is always false here.
        BlokKreditov(obnovit, false)
    }
}
