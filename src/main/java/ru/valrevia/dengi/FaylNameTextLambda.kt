/*
 * Shows a downloaded file's name as a small paperclip label in a row.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
internal fun RowScope.FaylNameTextLambda(
    fl: File,
) {
        // Text up to the first dash is dropped ("17-chek.pdf" shows "chek.pdf"), then at most 24
        // characters remain.
        Text(
            text = "📎 ${fl.name.substringAfter('-').take(24)}",
            fontSize = 12.sp,
        )
}
