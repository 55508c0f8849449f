/*
 * Builds one day section of the list: a header with the day's caption and expense total, then that
 * day's operations inside a panel.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// день — заголовок с суммой расходов и подложка с операциями этого дня
@Composable
fun LazyItemScope.EkranSegodnyaDayItem(
    den: LocalDate,
    segodnya: LocalDate?,
    ops: List<Operaciya>,
    sChekom: Set<String>,
    imenaProektov: Map<String, String>,
    pravim: MutableState<Operaciya?>,
) {
        // segodnya must not be null here, or the !! throws.
        val s = podpisDnya(den, segodnya!!)
        // Only operations with dohod false are summed, so expenses of 100 and 50 plus an income of
        // 300 give 150.
        val tot = ops.filter { !it.dohod }.sumOf { it.summa }
        ZagolovokDnya(s, tot)
        Podlozhka {
            with(OperaciiPodlozhka(ops, sChekom, imenaProektov, pravim)) { Content() }
        }
}
