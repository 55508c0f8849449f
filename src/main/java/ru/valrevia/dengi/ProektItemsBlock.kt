/*
 * Renders one project row of a lazy list as a clickable card. It takes the pair at index i and
 * counts cups only when p is of the avtomaty type. It then hands the totals and the count to
 * ProektDetali, and a click goes through OtkrytayTochkaClick with the shared otkrytaTochka state.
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
internal fun LazyItemScope.ProektItemsBlock(
    items: List<Pair<Proekt, ItogProekta>>,
    p: Proekt,
    zapisi: List<Operaciya>,
    otkrytaTochka: MutableState<Proekt?>,
    i: Int,
) {
        // i must be a valid index of items, or the lookup throws.
        val (proekt, proekta) = items[i]
            // Стаканы считаются только для проектов-автоматов
            val stakanovV = if (p.tip == "avtomaty")
                // Only operations whose proekt equals this project's uid reach stakanovV.
                Proekty.stakanovV(zapisi.filter { it.proekt == proekt.uid }) else 0L
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                onClick = OtkrytayTochkaClick(proekt, otkrytaTochka),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)
            ) { ProektDetali(proekta, proekt, stakanovV) }
        }
