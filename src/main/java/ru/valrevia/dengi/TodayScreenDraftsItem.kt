package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Composes the receipt buttons. Each chernovik they hand back is appended to chernoviki.
 */
internal class TodayScreenDraftsItem(private val chernoviki: MutableState<List<Chernovik>>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1498396323,
                    changed,
                    -1,
                    "ru.valrevia.dengi.EkranSegodnya.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:362)",
                )
            }
            composer.startReplaceGroup(5004770)
            val chernoviki = chernoviki
            var remembered = composer.rememberedValue()
            // This lambda is stored once with no keys, so it keeps writing to the first chernoviki
            // state. Appending builds a new list, so the state receives a new value. Duplicates
            // are kept.
            if (remembered === Composer.Empty) {
                remembered = { item: Chernovik ->
                    chernoviki.value = chernoviki.value + item
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val function = remembered as (Chernovik) -> Unit
            composer.endReplaceGroup()
            KnopkiCheka(function, composer, 0b0110)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
