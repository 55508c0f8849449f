package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one operation row per lazy-list index. Taps go to an OperaciyaTapAction built from that
 * operation and pravim.
 */
internal class ItemRowContent(
    private val items: List<Operaciya>,
    private val pravim: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits undetermined, the composer is asked, and the result
        // is recorded as changed or unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                0b0100
            } else {
                0b0010
            }
        }
        // The index gets the same treatment in its own bit slot.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                0b00100000
            } else {
                0b00010000
            }
        }
        // The row is redrawn unless the checked bits all report unchanged and the composer allows
        // skipping. Otherwise the previous output is kept.
        if (dirty and 0b1001_0011 != 0b1001_0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // index must lie within items, the list captured when this object was built.
            val operaciya = items[index]
            composer.startReplaceGroup(-62654588)

            val dohod = operaciya.dohod
            val kategoriya = operaciya.kategoriya
            val opisanie = operaciya.opisanie
            val summa = operaciya.summa
            val s = podpisDnya(operaciya.den)

            // Tap handler is remembered per operation instance.
            composer.startReplaceGroup(-1633490746)
            val changedInstance = composer.changedInstance(operaciya)
            var remembered = composer.rememberedValue()
            // The action is rebuilt when there is no stored value or the operation is a different
            // instance. An equal but distinct instance also counts as changed.
            if (changedInstance || remembered === Composer.Empty) {
                remembered = OperaciyaTapAction(operaciya, pravim)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val function = remembered as () -> Unit
            composer.endReplaceGroup()
            StrokaOperacii(dohod, kategoriya, opisanie, summa, s, function, null, composer, 0, 64)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
