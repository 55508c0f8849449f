/*
 * Wraps the message and undo row in a full-width card with 8 dp top spacing and the myatnyy
 * container colour, passing all three arguments unchanged to TodayScreenCancelRowContent.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TodayScreenCancelCardItem(
    otvetNaVopros: MutableState<String>,
    otmena: MutableState<Operaciya?>,
    baza: Baza,
) {
            Card(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(top = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = OazisCveta.myatnyy,
                ),
            ) {
                // The row reads and writes otvetNaVopros and otmena itself, so the card keeps no
                // state of its own.
                TodayScreenCancelRowContent(otvetNaVopros, otmena, baza)
            }
}
