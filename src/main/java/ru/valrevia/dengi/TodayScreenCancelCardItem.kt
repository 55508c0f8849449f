package ru.valrevia.dengi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-width card with a top gap that holds the undo and answer row.
 */
internal class TodayScreenCancelCardItem(
    private val otvetNaVopros: MutableState<String>,
    private val otmena: MutableState<Operaciya?>,
    private val baza: Baza,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Redrawn unless the masked bits report nothing changed and the composer allows skipping.
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    187277057,
                    changed,
                    -1,
                    "ru.valrevia.dengi.EkranSegodnya.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:364)",
                )
            }
            Card(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(top = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = OazisCveta.myatnyy,
                    `$composer` = composer,
                    `$changed` = CardDefaults.`$stable` shl 12,
                    `$default` = 14,
                ),
                content = rememberComposableLambda(
                    1551033295,
                    true,
                    TodayScreenCancelRowContent(otvetNaVopros, otmena, baza),
                    composer,
                    0b00110110,
                ),
                `$composer` = composer,
                `$changed` = 196614,
                `$default` = 0x1A,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
