package ru.valrevia.dengi

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * «Что-то поменялось» — счётчик изменений.
 */
object Izmeneniya {
    /** Сколько раз что-то менялось. */
    var nomer by mutableIntStateOf(0)
        private set

    // Увеличение счётчика — всегда на главном потоке.
    fun otmetit() {
        // The increment runs later on the main looper, not before otmetit returns.
        Handler(Looper.getMainLooper()).post { nomer++ }
    }
}
