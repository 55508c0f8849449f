/*
 * Shows BlokZapravok and BlokPlatezhaArendy for one project in a single list item.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyItemScope.ZapravkiItem(
    project: Proekt,
    onChanged: () -> Unit,
    changeCount: MutableIntState,
) {
    BlokZapravok(project, changeCount.intValue)
    // The shared counter is bumped before onChanged runs, so BlokZapravok recomposes with the new
    // count.
    BlokPlatezhaArendy(project, {
        changeCount.intValue++
        onChanged()
    })
}
