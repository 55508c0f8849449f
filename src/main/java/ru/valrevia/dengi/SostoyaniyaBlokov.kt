/*
 * Every function here is a one-line accessor over a Compose state holder: readers return the
 * current value and writers assign a new one, with no checks or conversions. Each function works
 * on whatever state object the caller passes in, so the state itself is owned and created by the
 * calling screen block.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Readers and writers for the text, index and card states held by the screen blocks.

private fun readPlatezhaArendyText138(state: MutableState<String>): String {
    return state.value
}

/**
 * Writers store the given string as is, including an empty one, and return nothing.
 */
private fun writeOknoVsegdaText17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPlatezhaArendyText132(state: MutableState<String>): String {
    return state.value
}

private fun writePlatezhaArendyText133(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPlatezhaArendyText135(state: MutableState<String>): String {
    return state.value
}

private fun writePlatezhaArendyText136(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPlatezhaArendyText124(state: MutableState<String>): String {
    return state.value
}

private fun writePlatezhaArendyText125(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPlatezhaArendyText128(state: MutableState<String>): String {
    return state.value
}

private fun writePlatezhaArendyText129(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePlatezhaArendyText139(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Internal writers can be called from elsewhere in the module, while private ones are reachable
 * only from this file.
 */
internal fun writeRazdelKartText55(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Uses intValue, which stores a primitive Int without boxing; no range check is made, so a
 * negative or out-of-range index is stored unchanged and bounds are left to the caller.
 */
internal fun writeRazdelKartIndex27(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeRazdelKartText37(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeRazdelKartText43(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeRazdelKartText46(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeRazdelKartText49(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Only assigning a new Karta here counts as a write to this state.
 */
internal fun writeRazdelKartCard34(state: MutableState<Karta>, value: Karta) {
    state.value = value
}

internal fun writeRazdelKartText52(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeKartochkaText67(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeBlokNapominaniyText88(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * As with the other index writer, any Int is accepted without validation.
 */
internal fun writeBlokNapominaniyIndex72(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeBlokNapominaniyText85(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeBlokRealtyText108(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeBlokRealtyText111(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeBlokRealtyText114(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeBlokNapominaniyText91(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeBlokNapominaniyText94(state: MutableState<String>, value: String) {
    state.value = value
}
