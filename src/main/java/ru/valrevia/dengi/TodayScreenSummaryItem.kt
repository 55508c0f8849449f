package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Summary block. With a kartina it shows GlavnoeIzDeneg, otherwise GlavnoeChislo plus the accounts
 * card. Either one opens the accounts window by setting okno.
 */
internal class TodayScreenSummaryItem(
    private val kartina: Ostatki.Kartina?,
    private val raschet: Raschet,
    private val okno: MutableState<Boolean>,
    private val obnovitScheta: MutableIntState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Work is skipped only when the masked bits report nothing changed and the composer allows
        // skipping.
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -807103620,
                    changed,
                    -1,
                    "ru.valrevia.dengi.EkranSegodnya.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:328)",
                )
            }
            // Each branch has its own replace group, so switching kartina between null and
            // non-null drops the other branch's remembered lambda.
            if (kartina != null) {
                composer.startReplaceGroup(1762502915)
                composer.startReplaceGroup(5004770)
                val okno = okno
                var remembered = composer.rememberedValue()
                // This lambda is remembered with no keys. It keeps the okno captured at first
                // composition, even if a different state object is passed later.
                if (remembered === Composer.Empty) {
                    remembered = { okno.value = true }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val function = remembered as () -> Unit
                composer.endReplaceGroup()
                GlavnoeIzDeneg(kartina, function, composer, 0b00110000)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1196927286)
                GlavnoeChislo(raschet, composer, 0)
                composer.startReplaceGroup(5004770)
                val okno = okno
                var remembered = composer.rememberedValue()
                if (remembered === Composer.Empty) {
                    remembered = { okno.value = true }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val function = remembered as () -> Unit
                composer.endReplaceGroup()
                KartochkaSchetov(function, composer, 0b0110)
                composer.endReplaceGroup()
            }
            // The window exists only while okno is true. Its close action is the one that sets
            // okno back to false.
            if (okno.value) {
                composer.startReplaceGroup(-1633490746)
                val okno = okno
                val obnovitScheta = obnovitScheta
                var remembered = composer.rememberedValue()
                if (remembered === Composer.Empty) {
                    // Closing the accounts window also bumps the refresh counter.
                    remembered = {
                        okno.value = false
                        obnovitScheta.intValue = obnovitScheta.intValue + 1
                    }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val function = remembered as () -> Unit
                composer.endReplaceGroup()
                OknoSchetov(function, composer, 0b0110)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
