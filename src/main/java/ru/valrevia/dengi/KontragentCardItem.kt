/*
 * Renders one counterparty row: looks up its operations in poKomu by uid, sums this month's
 * amounts and shows a card whose click writes the counterparty into the caller's otkryt state.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Draws the card of the counterparty at the given index together with its total for the current month.
 * Clicking the card opens that counterparty.
 */
@Composable
fun KontragentCardItem(
    items: List<Kontragent>,
    poKomu: Map<String?, List<Operaciya>>,
    segodnya: LocalDate,
    otkryt: MutableState<Kontragent?>,
    kontext: Context,
    p1: Int,
) {
    run {
        val kontragent = items[p1]
        // A counterparty with no entry in poKomu gets an empty list, so its card shows a zero
        // total and 0 operations.
        val operacii = poKomu[kontragent.uid] ?: emptyList()
        val zaMesyac = operacii.filter { it.den.monthValue == segodnya.monthValue }.sumOf { it.summa }

        Card(
            onClick = { otkryt.value = kontragent },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(kontragent.imya)
                // The count covers all of the counterparty's operations, while the sum covers only
                // those of the current month.
                Text("${Summa.tekst(zaMesyac)}, ${operacii.size} операций")
            }
        }
    }
}
