package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import java.io.File

internal class FaylNameTextLambda(
    private val fl: File,
) : @Composable() (RowScope.() -> Unit) {
    @Composable
    override fun invoke(`$this$TextButton`: RowScope) {
        Text(
            text = "📎 ${fl.name.substringAfter('-').take(24)}",
            fontSize = 12.sp,
        )
    }
}
