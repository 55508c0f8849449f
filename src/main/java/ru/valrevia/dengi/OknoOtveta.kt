/*
 * Shows one operation as a centred card with its category emoji, bank and signed amount,
 * description and a grey status line, followed by three actions. The composable keeps no state of
 * its own. Each button only invokes the matching callback, so the caller decides what confirming,
 * rejecting or postponing does, and it also supplies the status text.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Окно по операции: подтвердить категорию, отметить как чужую или отложить. */
@Composable
fun OknoOtveta(
    o: Operaciya,
    sostoyanie: String,
    onDa: () -> Unit,
    onNeMoe: () -> Unit,
    onPotom: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(Kategorii.emoji(o.kategoriya), fontSize = 40.sp)
        // The amount is negated unless the operation is income: summa 500 with dohod false reaches
        // Summa.tekst as -500.
        Text(
            "${o.bank}: " + Summa.tekst(if (o.dohod) o.summa else -o.summa, true),
            fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        Text(o.opisanie, fontSize = 18.sp)
        Spacer(Modifier.height(12.dp))
        Text(sostoyanie, color = OazisCveta.seryy, fontSize = 16.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Row {
            // The label repeats the operation's current category, so this button confirms that
            // category unchanged.
            Button(onClick = onDa) { Text("✓ ${o.kategoriya}") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onNeMoe) { Text("Не моё") }
        }
        TextButton(onClick = onPotom) { Text("Не сейчас") }
    }
}
