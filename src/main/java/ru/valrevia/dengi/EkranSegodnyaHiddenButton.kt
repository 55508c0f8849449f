/*
 * Toggle button that flips the shared pokazatSkrytye flag. When the flag is set, its label offers
 * to hide; otherwise it shows how many skrytye operations there are.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.EkranSegodnyaHiddenButton(pokazatSkrytye : MutableState<Boolean>, skrytye: List<Operaciya>) {
    val onClick = {
        pokazatSkrytye.value = !pokazatSkrytye.value
    }

    TextButton(onClick = onClick) {
        // The label reads pokazatSkrytye.value, so it recomposes on each toggle.
        Text( if(pokazatSkrytye.value) {
            "Спрятать скрытые"
        } else {
            "👁 Показать скрытые (${skrytye.size})"
        }, fontSize = 13.sp)
    }
}
