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

/**
 * Draws one piggy bank card; seg is passed on to the card content.
 */
private class CeliKopilkaItem(
    private val items: List<Kopilka>,
    private val kopilkaOkno: MutableState<Boolean>,
    private val seg: LocalDate
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within items.
        val k = items[index]

        // The click handler is rebuilt only when the piggy bank object changes.
        val onClick = remember(k) { CeliKopilkaOpen(k, kopilkaOkno) }

        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            colors = CardDefaults.cardColors(
                containerColor = OazisCveta.karta
            ),
        ) {
            // All card text and progress come from CeliKopilkaCardContent.
            CeliKopilkaCardContent(k = k, seg = seg)
        }
    }
}
