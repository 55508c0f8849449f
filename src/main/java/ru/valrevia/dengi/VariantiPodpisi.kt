/*
 * Shows one chip per frequent category that ekranSegodnyaChastye returns for the draft's income or
 * expense side. Tapping a chip replaces the category of draft i only.
 */
package ru.valrevia.dengi

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Варианты категории для черновика «Прочее»: частые категории за три месяца; выбор меняет i-й черновик.
@Composable
fun VariantiPodpisi(ch: Chernovik, baza: Baza, segodnya: LocalDate, i: Int, chernoviki: MutableState<List<Chernovik>>) {
    // Keyed on ch.dohod and segodnya, so the lookup reruns only when the draft switches between
    // income and expense or the day changes.
    val varianty = remember(ch.dohod, segodnya) { ekranSegodnyaChastye(baza, segodnya, ch.dohod) }
    for (k in varianty) {
        // Builds a new list rather than editing in place, so assigning chernoviki.value triggers
        // recomposition; the other drafts are carried over unchanged.
        AssistChip(
            onClick = { chernoviki.value = chernoviki.value.mapIndexed { j, c -> if (j == i) c.copy(kategoriya = k) else c } },
            label = { Text(k, fontSize = 12.sp) },
        )
    }
}
