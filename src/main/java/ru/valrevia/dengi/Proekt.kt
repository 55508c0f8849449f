/*
 * Immutable record of string fields and a closed flag, whose numeric settings are read from a JSON
 * object with defaults.
 */
package ru.valrevia.dengi

import org.json.JSONObject

data class Proekt(
    val uid: String,
    val imya: String,
    val emoji: String,
    val tip: String,
    val roditel: String,
    val koshelek: String,
    val nastroyki: JSONObject,
    val zakryt: Boolean,
) {
    /**
     * Returns umolch when key k is missing or its value cannot be read as a number.
     */
    fun chislo(k: String, umolch: Long): Long = nastroyki.optLong(k, umolch)
}
