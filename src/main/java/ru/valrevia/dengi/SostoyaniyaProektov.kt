/*
 * Holds one-line accessors that write into, and a few that read from, Compose state holders
 * supplied by the caller, grouped by the screen name in their prefix. It also holds a routine that
 * deletes binding rules, triggers Peredacha, and advances a counter. Last come composable wrappers
 * that each pass their arguments straight to one screen composable. Every accessor acts only on
 * the holder passed in, so the caller owns the state and decides who else reads it. In
 * udalitPravilaPrivyazki the steps run in a fixed order: delete, transfer, count, then callback.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// State helpers for the project screens and restart wrappers for their composables.

private fun setKartochkaSmenyIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setKartochkaSmenyTitle(state: MutableState<String>, s: String) { state.value = s }
private fun setKartochkaSmenyNote(state: MutableState<String>, s: String) { state.value = s }

/**
 * Each setter replaces the whole value in the caller's holder, so any composable reading that
 * holder sees the new value when it next recomposes.
 */
private fun setEkranProektovIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setEkranProektovQuery(state: MutableState<String>, s: String) { state.value = s }

private fun setOknoNovogoProektaName(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoNovogoProektaParent(state: MutableState<String>, s: String) { state.value = s }

private fun setEkranProektaIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setEkranProektaTitle(state: MutableState<String>, s: String) { state.value = s }
private fun setEkranProektaFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }
/**
 * A null argument is stored as given, so this setter can also clear the held Operaciya.
 */
private fun setEkranProektaOperation(state: MutableState<Operaciya?>, o: Operaciya?) { state.value = o }
/**
 * Like the operation setter, this accepts null to clear the held project.
 */
private fun setEkranProektaProject(state: MutableState<Proekt?>, proekt: Proekt?) { state.value = proekt }
private fun setEkranProektaDraft(state: MutableState<String>, s: String) { state.value = s }

private fun setOknoZapisiProektaItems(state: MutableState<List<String>>, items: List<String>) { state.value = items }
private fun setOknoZapisiProektaName(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaAmount(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaNote(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaTag(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaCode(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaOwner(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaPhone(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaEmail(state: MutableState<String>, s: String) { state.value = s }
private fun setOknoZapisiProektaAddress(state: MutableState<String>, s: String) { state.value = s }
/**
 * The whole date value is replaced rather than edited in place.
 */
private fun setOknoZapisiProektaStart(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }
private fun setOknoZapisiProektaProject(state: MutableState<Proekt?>, proekt: Proekt?) { state.value = proekt }

private fun setBlokArendyIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setBlokArendyTitle(state: MutableState<String>, s: String) { state.value = s }
private fun setBlokArendyRentName(state: MutableState<String>, s: String) { state.value = s }
private fun setBlokArendyRentNote(state: MutableState<String>, s: String) { state.value = s }
private fun setBlokArendyRentCode(state: MutableState<String>, s: String) { state.value = s }
private fun setBlokArendyRentOwner(state: MutableState<String>, s: String) { state.value = s }

/**
 * udalitPravilaPrivyazki pairs this getter with setBlokPrivyazkiCount to read the counter and then
 * write it back one higher.
 */
private fun getBlokPrivyazkiCount(state: MutableIntState): Int = state.intValue
private fun setBlokPrivyazkiCount(state: MutableIntState, i: Int) { state.intValue = i }
private fun getBlokPrivyazkiToggle(state: MutableState<Boolean>): Boolean = state.value
private fun setBlokPrivyazkiToggle(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun getBlokPrivyazkiText(state: MutableState<String>): String = state.value
private fun setBlokPrivyazkiText(state: MutableState<String>, s: String) { state.value = s }
private fun getBlokPrivyazkiDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setBlokPrivyazkiDialog(state: MutableState<Boolean>, b: Boolean) { state.value = b }

// Removes the given rules, pushes projects to the money records, bumps the counter and notifies the caller.
private fun udalitPravilaPrivyazki(list: List<Pravilo>, context: Context, function: () -> Unit, state: MutableIntState) {
    // Rules are deleted one at a time by id. An empty list skips this loop, but the transfer, the
    // count and the callback below still run.
    for (pravilo in list) {
        Pravila.udalit(context, pravilo.id)
    }
    // Called once, after every deletion in the loop has been issued, not once per rule.
    Peredacha.proektyVDengi(context)
    // The counter is read and then written back one higher, so 3 becomes 4. The change of value
    // makes composables that read this state recompose.
    setBlokPrivyazkiCount(state, getBlokPrivyazkiCount(state) + 1)
    // The caller's callback runs last, when the counter already holds its new value.
    function()
}

@Composable
private fun blokArendyRestart(p: Proekt, date: LocalDate, date1: LocalDate, function: () -> Unit) {
    // All four arguments are forwarded unchanged and in the same order.
    BlokArendy(p, date, date1, function)
}

@Composable
private fun blokPrivyazkiRestart(p: Proekt, function: () -> Unit) {
    BlokPrivyazki(p, function)
}

@Composable
private fun ekranProektovRestart(i: Int) {
    EkranProektov(i)
}

@Composable
private fun ekranProektovRestartAlt(i: Int) {
    // Same body as ekranProektovRestart: i is forwarded untouched.
    EkranProektov(i)
}

@Composable
private fun kartochkaSmenyRestart(i: Int) {
    KartochkaSmeny(i)
}

@Composable
private fun kartochkaSmenyRestartAlt(i: Int) {
    // Same body as kartochkaSmenyRestart: i is forwarded untouched.
    KartochkaSmeny(i)
}

@Composable
private fun oknoNovogoProektaRestart(roditel: String, zakryt: () -> Unit) {
    OknoNovogoProekta(roditel, zakryt)
}

@Composable
private fun oknoZapisiProektaRestart(p: Proekt, dohod: Boolean, zakryt: () -> Unit, function1: () -> Unit) {
    // The dohod flag and both callbacks keep their order, so zakryt stays the third argument and
    // function1 the fourth.
    OknoZapisiProekta(p, dohod, zakryt, function1)
}

@Composable
private fun ekranProektaRestart(p: Proekt, i: Int, function: () -> Unit, function1: () -> Unit) {
    EkranProekta(p, i, function, function1)
}

@Composable
private fun ekranProektaRestartInner(p: Proekt, i: Int, function: () -> Unit, function1: () -> Unit) {
    // Same body as ekranProektaRestart, with the arguments forwarded in the same order.
    EkranProekta(p, i, function, function1)
}
