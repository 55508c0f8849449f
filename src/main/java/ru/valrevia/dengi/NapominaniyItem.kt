/*
 * Shows the BlokNapominaniy block for a project as one list item.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NapominaniyItem(
    project: Proekt,
) {
    BlokNapominaniy(project)
}
