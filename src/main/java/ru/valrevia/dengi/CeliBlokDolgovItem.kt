/*
 * Lazy list item that only renders BlokDolgov, passing obnovit through unchanged.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CeliBlokDolgovItem(
    obnovit: Int
) {
        BlokDolgov(obnovit)
}
