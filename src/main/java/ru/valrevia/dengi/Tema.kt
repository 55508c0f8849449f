/*
 * Keeps the theme mode in Compose state, so readers recompose when it changes. zagruzit loads the
 * saved mode and the system night flag. zapisat saves a new mode and updates the state.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Тёмная тема.
 */
object Tema {
    const val SVET = "svet"; const val TEMN = "temn"; const val SISTEMA = "sistema"

    var rezhim by mutableStateOf(SVET)
    var sistemaTemnaya by mutableStateOf(false)

    /**
     * Dark when the mode is explicitly dark, or when it follows the system and the system is dark.
     */
    val temnaya get() = rezhim == TEMN || (rezhim == SISTEMA && sistemaTemnaya)

    fun zagruzit(c: Context) {
        rezhim = c.getSharedPreferences("dengi",0).getString("tema", SVET) ?: SVET
        sistemaTemnaya = (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                         Configuration.UI_MODE_NIGHT_YES
    }
    fun zapisat(c: Context, r: String) {
        // apply() writes asynchronously, but rezhim is updated immediately.
        c.getSharedPreferences("dengi",0).edit().putString("tema",r).apply(); rezhim = r
    }
}
