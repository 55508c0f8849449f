/*
 * Glue between Compose state and the project data layer, with small readers and writers for Int,
 * String and Boolean states. Each action helper calls into Arenda or Proekty to change a project,
 * then advances a shared Int counter state and runs the caller's callback. Helpers that may run
 * off the main thread post their toast and state writes to the main looper. otchetVFone loads a
 * report in the background and reloads it whenever the project uid, the date range or any extra
 * key changes.
 */
package ru.valrevia.dengi

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readCounter(state: MutableIntState): Int {
    return state.intValue
}

private fun readText(state: MutableState<String>): String {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun writeCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The counter is written before the callback runs, so the callback sees the new value, for example
 * 3 becoming 4.
 */
private fun counterThenInvoke(function: () -> Unit, state: MutableIntState) {
    writeCounter(
        state = state,
        i = readCounter(state) + 1
    )
    function()
}

// Creates a child project, then reports on the main thread how many projects now have this one as parent.
private fun createChildProject(context: Context, project: Proekt, function: () -> Unit, state: MutableIntState) {
    Arenda.sozdatProekt(context, project.uid)
    // The count is taken after the child is created, so it includes the new child and counts only
    // projects whose roditel equals this uid.
    val count = Proekty.vse(context).count(predicate =  { it.roditel == project.uid })
    // Toast and Compose state writes are posted to the main looper so they run on the main thread.
    Handler(Looper.getMainLooper()).post {
        showChildCount(
            context = context,
            i = count,
            function = function,
            state = state
        )
    }
}

private fun showChildCount(context: Context, i: Int, function: () -> Unit, state: MutableIntState) {
    Toast.makeText(context, "Квартир в проекте: " + i, Toast.LENGTH_SHORT).show()
    writeCounter(
        state = state,
        i = readCounter(state) + 1
    )
    function()
}

private fun showPaymentCount(context: Context, i: Int, function: () -> Unit, state: MutableIntState) {
    Toast.makeText(context, "Найдено оплат: " + i, Toast.LENGTH_SHORT).show()
    writeCounter(
        state = state,
        i = readCounter(state) + 1
    )
    function()
}

private fun slitAndAdvance(context: Context, project: Proekt, project1: Proekt, function: () -> Unit, state: MutableIntState) {
    // The counter advances and the callback runs only after slit returns; if it throws, neither
    // happens.
    Arenda.slit(context, project, project1)
    writeCounter(
        state = state,
        i = readCounter(state) + 1
    )
    function()
}

private fun saveDailyMode(context: Context, project: Proekt, function: () -> Unit, state: MutableState<String>) {
    // The same string goes into the text state and into the stored "rezhim" setting, so the two
    // stay in step.
    setText(state, "posutochno")
    Proekty.zapisatNastroyki(
        c = context,
        uid = project.uid,
        n = project.nastroyki.put("rezhim", "posutochno")
    )
    function()
}

private fun saveLongTermMode(context: Context, project: Proekt, function: () -> Unit, state: MutableState<String>) {
    setText(state, "dolgosrok")
    Proekty.zapisatNastroyki(
        c = context,
        uid = project.uid,
        n = project.nastroyki.put("rezhim", "dolgosrok")
    )
    function()
}

private fun readRentText(state: MutableState<String>): String {
    return state.value
}

private fun readDayText(state: MutableState<String>): String {
    return state.value
}

// Stores the monthly rent and the payment day (clamped to 1..31, default 1) in the project settings.
private fun saveRentSettings(
    context: Context,
    project: Proekt,
    function: () -> Unit,
    rentState: MutableState<String>,
    dayState: MutableState<String>
) {
    // Input is parsed leniently: rent text that summaIzPolya cannot read is stored as 0, a day of
    // "45" becomes 31, "0" becomes 1, and "abc" becomes 1.
    Proekty.zapisatNastroyki(
        c = context,
        uid = project.uid,
        n = project.nastroyki.put("arenda_mes", summaIzPolya(readRentText(rentState)) ?: 0L)
            .put("den_oplaty", readDayText(dayState).toIntOrNull()?.coerceIn(1, 31) ?: 1)
    )
    function()
}

private fun readDocName(state: MutableState<String>): String {
    return state.value
}

private fun readDocNote(state: MutableState<String>): String {
    return state.value
}

private fun addDocument(
    context: Context,
    project: Proekt,
    uri: Uri,
    date: LocalDate,
    nameState: MutableState<String>,
    counterState: MutableIntState,
    busyState: MutableState<Boolean>
) {
    Arenda.dobavitDokument(
        c = context,
        proekt = project.uid,
        uri = uri,
        imya = readDocName(nameState).ifBlank { "Документ" },
        srokDo = date
    )
    // The counter bump and the busy flag reset are posted only after dobavitDokument returns.
    Handler(Looper.getMainLooper()).post {
        writeCounter(
            state = counterState,
            i = readCounter(counterState) + 1
        )
        writeFlag(
            state = busyState,
            z = false
        )
    }
}

// Builds the project report on the IO dispatcher; an empty report is shown until it is ready.
@Composable
fun otchetVFone(c: Context, p: Proekt, ot: LocalDate?, seg: LocalDate?, vararg klyuchi: Any): Proekty.Otchet = produceState(initialValue = Proekty.Otchet(p, ItogProekta(0, 0, 0, 0), emptyList(), emptyMap(), Pair(null, 0.0)), p.uid, ot, seg, *klyuchi) {
    value = withContext(Dispatchers.IO) {
        Proekty.otchet(
            c = c,
            p = p,
            ot = ot ?: LocalDate.of(2000, 1, 1),
            doVkl = seg ?: LocalDate.now()
        )
    }
}.value
