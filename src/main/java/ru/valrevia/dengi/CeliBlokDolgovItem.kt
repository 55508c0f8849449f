package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CeliBlokDolgovItem(
    private val obnovit: Int
) {
    /**
     * Forwards obnovit unchanged to BlokDolgov as its only input.
     */
    @Composable
    fun LazyItemScope.Content() {
        BlokDolgov(obnovit)
    }
}
