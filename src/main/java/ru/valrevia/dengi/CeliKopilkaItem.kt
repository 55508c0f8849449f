/*
 * Renders the Kopilka at index in items as a clickable full-width card with 10dp top spacing. A
 * tap runs KopilkaOpenAction built from that item and kopilkaOkno, and the card body is drawn by
 * DepositCardContent for the date seg.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun LazyItemScope.CeliKopilkaItem(
    items: List<Kopilka>,
    kopilkaOkno: MutableState<Kopilka?>,
    seg: LocalDate,
    index: Int
) {
        // index must lie within items, otherwise this lookup throws.
        val k = items[index]

        // Keyed only on k, so the action is rebuilt when the item at this index changes; passing a
        // different kopilkaOkno state object alone keeps the old action.
        val onClick = remember(k) { KopilkaOpenAction(k, kopilkaOkno) }

        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            colors = CardDefaults.cardColors(
                containerColor = OazisCveta.karta
            ),
        ) {
            // All card text and progress come from DepositCardContent.
            DepositCardContent(kopilka = k, date = seg)
        }
}
