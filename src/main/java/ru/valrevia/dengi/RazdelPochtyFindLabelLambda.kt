package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RazdelPochtyFindLabelLambda(
    private val idet: MutableState<Boolean>,
) : @Composable() (RowScope.() -> Unit) {
    @Composable
    override fun invoke(`$this$OutlinedButton`: RowScope) {
        // While idet is true the label shows progress instead of the step-one action.
        Text(text = if (idet.value) "Ищу…" else "1. Найти чеки Ozon в почте")
    }
}
