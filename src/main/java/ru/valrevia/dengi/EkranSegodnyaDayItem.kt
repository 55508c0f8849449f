package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// день — заголовок с суммой расходов и подложка с операциями этого дня
class EkranSegodnyaDayItem(
    private val den: LocalDate,
    private val segodnya: LocalDate?,
    private val ops: List<Operaciya>,
    private val sChekom: Set<String>,
    private val imenaProektov: Map<String, String>,
    private val pravim: MutableState<Operaciya?>,
) {
    @Composable
    fun Item(scope: LazyItemScope) = with(scope) {
        // throws when segodnya is null, so callers must always pass today's date.
        val s = podpisDnya(den, segodnya!!)
        // the header sum counts expenses only; operations marked dohod are skipped.
        val tot = ops.filter { !it.dohod }.sumOf { it.summa }
        ZagolovokDnya(s, tot)
        Podlozhka {
            EkranSegodnyaDayContent(ops, sChekom, imenaProektov, pravim)
        }
    }
}
