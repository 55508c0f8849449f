/*
 * Shows the KnopkiCheka buttons and appends each Chernovik they emit by assigning a new list to
 * chernoviki, rather than mutating the existing one.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.TodayScreenDraftsItem(chernoviki: MutableState<List<Chernovik>>) {
            val function = remember {
                { item: Chernovik ->
                    chernoviki.value = chernoviki.value + item
                }
            }
            KnopkiCheka(function)
}
