package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import java.time.LocalDate

@Composable
internal fun LazyItemScope.BlokArendyItem(
    project: Proekt,
    start: LocalDate?,
    end: LocalDate?,
    changeCount: MutableIntState,
) {
    // Both dates must be set here; a null throws NullPointerException. A change on the project
    // screen (changeCount) rebuilds the block, so its money lines are read again.
    key(changeCount.intValue) { BlokArendy(
        project,
        start!!,
        end!!,
        {
            changeCount.intValue++
        },
    ) }
}
