/*
 * Renders one clickable row per operation in ops, building each row's caption from a receipt mark,
 * the project name looked up by op.proekt, an individual-entrepreneur wallet tag, the author and
 * the bank. Tapping a row writes that operation into the shared pravim state.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Подложка: строки операций с подписями. */
class OperaciiPodlozhka(
    private val ops: List<Operaciya>,
    private val sChekom: Set<String>,
    private val imenaProektov: Map<String, String>,
    private val pravim: MutableState<Operaciya?>
) {
    @Composable
    fun ColumnScope.Content() {
        for (op in ops) {
            // 🧾 — у операции есть чек; пустые части подписи пропускаются
            val imyaProekta = imenaProektov[op.proekt] ?: ""
            // The tag appears only when koshelek is exactly "ip".
            val metkaIp = if (op.koshelek == "ip") "💼 ИП" else ""
            // The non-empty parts are joined with " · ", so the parts "🧾", "", "", "a", "" give "🧾
            // · a". If every part is empty, meta is null rather than an empty string.
            StrokaOperacii(
                dohod = op.dohod, kategoriya = op.kategoriya, opisanie = op.opisanie,
                summa = op.summa,
                meta = listOf(
                    if (op.uid in sChekom) "🧾" else "",
                    imyaProekta, metkaIp, op.avtor, op.bank
                ).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { null },
                naNazhatie = { pravim.value = op }
            )
        }
    }
}
