/*
 * Shows a dialog that turns one operation's description into a stored rule. The match text starts
 * from the operation's description and can be edited; then one chip per project and two wallet
 * chips pick the target. Tapping a chip saves the rule with Pravila.dobavit, builds a trimmed,
 * lowercased copy carrying the returned id, passes that copy to Pravila.primenitKProshlym, and
 * then closes through zakryt.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OknoVsegda(o: Operaciya, zakryt: () -> Unit) {
    val context = LocalContext.current
    // The project list is read once and kept while the dialog stays composed.
    val proekty = remember { Proekty.vse(context) }
    // The match text starts as the description lowercased and cut to 40 characters, so a
    // 60-character description keeps only its first 40.
    var sod by remember { mutableStateOf(o.opisanie.lowercase().take(40)) }
    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text("✨ Запомнить") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Chips read sod when tapped, so the user's edits go into the rule.
                OutlinedTextField(value = sod, onValueChange = { sod = it }, label = { Text("Когда в описании есть…") }, singleLine = true)
                Text("…к проекту или квартире:", Modifier.padding(top = 6.dp), fontSize = 13.sp)
                // Project chips wrap onto new lines when they don't fit.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each project chip targets kind "proekt" with that project's uid; an empty
                    // list shows no chips.
                    proekty.forEach { p ->
                        AssistChip(onClick = {
                            val id = Pravila.dobavit(context, Pravilo(0, sod, false, false, "proekt", p.uid))
                            Pravila.primenitKProshlym(context, Pravilo(id, sod.trim().lowercase(), false, false, "proekt", p.uid))
                            zakryt()
                        }, label = { Text("🏠 " + p.imya) })
                    }
                }
                Text("…или к кошельку:", Modifier.padding(top = 6.dp), fontSize = 13.sp)
                Row(verticalAlignment = Alignment.Top) {
                    // Each key becomes the rule's target under kind "koshelek", and its paired
                    // text is the chip label.
                    listOf("ip" to "💼 ИП", "lichnoe" to "👤 Личное").forEach { (k, n) ->
                        AssistChip(onClick = {
                            // the new rule's id is reused to apply it to past operations
                            val id = Pravila.dobavit(context, Pravilo(0, sod, false, false, "koshelek", k))
                            Pravila.primenitKProshlym(context, Pravilo(id, sod.trim().lowercase(), false, false, "koshelek", k))
                            zakryt()
                        }, label = { Text(n) })
                        // A spacer follows every wallet chip, including the last one.
                        Spacer(Modifier.width(6.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(zakryt) { Text("Закрыть") } },
    )
}
