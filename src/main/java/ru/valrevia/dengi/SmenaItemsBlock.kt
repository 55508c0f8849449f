/*
 * Renders one taxi shift as a row. The start day, time and duration take the remaining width on
 * the left, and net earnings with the hourly rate sit on the right, coloured by sign.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SmenaItemsBlock(items: List<Taksi.Smena>,
    i: Int,
) {
        val smena = items[i]
        // nachalo is read as epoch milliseconds and shifted into the device's current zone, so the
        // shown day and time follow the system time zone.
        val start = java.time.Instant.ofEpochMilli(smena.nachalo)
            .atZone(java.time.ZoneId.systemDefault())
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
            // Duration uses integer division and remainder, so 135 minut gives "2 ч 15 м". Hour
            // and minute are zero-padded, for example 07:05.
            Text(
                podpisDnya(start.toLocalDate()) + " " + "%02d:%02d".format(
                    start.hour,
                    start.minute
                ) +
                        " · ${smena.minut / 60} ч ${smena.minut % 60} м",
                modifier = Modifier.weight(1f), fontSize = 13.sp
            )
            Text(
                Summa.tekst(smena.chistymi) + " · " + Summa.tekst(smena.vChas) + "/ч",
                color = if (smena.chistymi >= 0) OazisCveta.zelenyy else Color(0xFFC62828),
                fontSize = 13.sp
            )
        }
    }
