/*
 * Draws a collapsible tree of spending groups in Compose, and provides small helpers that read or
 * write a single Compose state holder. UzelDereva draws one node through StrokaUzla. While that
 * node is expanded, UzelDereva calls itself for every child one level deeper, so indent and font
 * style follow the depth. Tapping a branch flips its own expanded flag, and tapping a leaf passes
 * the leaf's first operation to the callback that is handed down unchanged from the root. Each
 * remaining function sets or returns the value of the state it is given, and any composable that
 * reads that state recomposes after a write.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth

/**
 * Returns the current value. When this is called during composition, the caller subscribes to
 * later changes of the flag.
 */
private fun getDerevoGruppFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDerevoGruppFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getDerevoGruppText(state: MutableState<String>): String {
    return state.value
}

@Composable
internal fun UzelDereva(trat: UzelTrat, uroven: Int, nazhat: (Operaciya) -> Unit) {
    // The flag survives recomposition, but it starts again as collapsed whenever the node's name
    // or depth changes, because both are keys to remember.
    var raskryt by remember(trat.imya, uroven) { mutableStateOf(false) }       // дети видны не всегда — разворачиваем по нажатию
    val est = trat.deti.isNotEmpty()
    // Only branches get an arrow, and it shows the current state: a closed branch named Food reads
    // "▸ Food", an open one "▾ Food", and a leaf reads just "Food".
    val metka = if (est) (if (raskryt) "▾ " else "▸ ") + trat.imya else trat.imya
    // ветка раскрывается и сворачивается, лист открывает свою первую операцию
    val klik: () -> Unit = remember(trat, nazhat) {
        {
            // The lambda writes through the delegated state object rather than a copied Boolean,
            // so the remembered lambda still flips the live flag.
            if (trat.deti.isNotEmpty()) {
                raskryt = !raskryt
            } else {
                // If a leaf has no operations, firstOrNull gives null and the tap does nothing.
                trat.ops.firstOrNull()?.let(nazhat)
            }
            // Ends the block with Unit so that the value of the if-else does not become the
            // lambda's result.
            Unit
        }
    }
    StrokaUzla(metka, trat.summa, trat.skolko, uroven, klik)
    // Children sit one level deeper, so a node at depth 2 is indented 2 × 14 = 28 dp.
    if (raskryt) for (d in trat.deti) UzelDereva(d, uroven + 1, nazhat)       // раскрываем только вглубь выбранной ветки
}

/** Строка группы: отступ зависит от уровня, число операций показываем только когда их >1. */
@Composable
internal fun StrokaUzla(metka: String, summa: Long, skolko: Int, uroven: Int, nazhat: () -> Unit) {
    // The whole row is the tap target, and its start padding grows by 14 dp per level, starting
    // from zero at the top.
    Row(
        Modifier.fillMaxWidth()
            .clickable { nazhat() }
            .padding(start = (uroven * 14).dp, top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Top-level groups (depth 0) are set at 15 sp in semibold, and every deeper level is set
        // at 14 sp in normal weight.
        Text(
            metka, Modifier.weight(1f),     // имя тянется и толкает сумму вправо — длинные имена обрезаются многоточием
            fontSize = if (uroven == 0) 15.sp else 14.sp,
            fontWeight = if (uroven == 0) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        if (skolko > 1) Text("×$skolko  ", color = OazisCveta.seryy, fontSize = 12.sp)      // сколько трат сложилось в сумму, но только когда их было несколько
        // The sum is the last child of the row, so the weighted name keeps it pinned to the right
        // edge.
        Text(Summa.tekst(summa), fontSize = 14.sp, style = CIFRY)
    }
}

/**
 * Every setter below writes straight into the holder it is given, with no checks, so the caller
 * owns the state and its validity.
 */
fun setEkranText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEkranSegodnyaChernoviki(state: MutableState<List<Chernovik>>, value: List<Chernovik>) {
    state.value = value
}

fun setEkranSegodnyaFilter(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEkranSegodnyaComment(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEkranSegodnyaSelected(state: MutableState<Operaciya>, value: Operaciya) {
    state.value = value
}

fun setEkranSegodnyaCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun setEkranSegodnyaEdited(state: MutableState<Operaciya>, value: Operaciya) {
    state.value = value
}

fun setEkranSegodnyaTags(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

fun setEkranSegodnyaDate(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

fun setEkranSegodnyaDraft(state: MutableState<Operaciya>, value: Operaciya) {
    state.value = value
}

/**
 * For MutableIntState the value goes through intValue, which keeps the Int unboxed.
 */
fun setEkranSegodnyaPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setEkranSegodnyaIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setBlokVvodaText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOknoOperaciiSumma(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOknoOperaciiKategoriya(state: MutableState<String>, value: String) {
    state.value = value
}

fun setOknoOperaciiOpisanie(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOknoOperaciiData(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

private fun setOknoOperaciiSchet(state: MutableState<String>, value: String) {
    state.value = value
}

fun setOknoOperaciiMetka(state: MutableState<String>, value: String) {
    state.value = value
}

fun setOknoOperaciiValyuta(state: MutableState<String>, value: String) {
    state.value = value
}

fun setOknoOperaciiPrimechanie(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEkranMesyacMesyac(state: MutableState<YearMonth>, value: YearMonth) {
    state.value = value
}

fun setEkranMesyacVzglyad(state: MutableState<Itogi.Vzglyad>, value: Itogi.Vzglyad) {
    state.value = value
}

fun setEkranMesyacPoisk(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Takes a nullable value, so null can be stored here, unlike the non-null selected and edited
 * holders above.
 */
fun setEkranMesyacVybrannaya(state: MutableState<Operaciya?>, value: Operaciya?) {
    state.value = value
}

fun setEkranMesyacFiltr(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEkranEsheText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBlokZarplatyOklad(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBlokZarplatyPremiya(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBlokZarplatyNalog(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Paired with getDerevoGruppText, which reads the same kind of String holder.
 */
fun setDerevoGruppText(state: MutableState<String>, value: String) {
    state.value = value
}
