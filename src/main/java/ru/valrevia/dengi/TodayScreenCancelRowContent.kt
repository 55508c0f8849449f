/*
 * Renders one row: the current otvetNaVopros text, an undo button and a dismiss button. The undo
 * button appears only while otmena holds an operation. Pressing it writes that operation back
 * through baza, clears otmena, replaces the message and calls Izmeneniya.otmetit. Dismiss empties
 * the message text.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TodayScreenCancelRowContent(
    otvetNaVopros: MutableState<String>,
    otmena: MutableState<Operaciya?>,
    baza: Baza,
) {
            Row(
                modifier =
                    Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val s = "\uD83D\uDCAC ${otvetNaVopros.value}"
                val sp = 16.sp
                Text(
                    s,
                    modifier =
                        Modifier.weight(1f),
                    fontSize = sp,
                )
                val operaciya = otmena.value
                if (operaciya != null) {
                    // Keyed on baza and operaciya, so a new pending operation rebuilds the click
                    // action instead of reusing one that captured the previous operation.
                    val function = remember(baza, operaciya) {
                        // Undo: re-add a deleted operation as a new record, or restore the edited one.
                        {
                            // A null lookup by id selects the add branch; any record that is found
                            // is overwritten by izmenit with the held operation.
                            if (baza.odna(operaciya.id) == null) {
                                baza.dobavit(
                                    operaciya.copy(
                                        id = 0L,
                                        uid = "",
                                    ),
                                )
                            } else {
                                baza.izmenit(operaciya)
                            }
                            // Clearing otmena removes the undo button on the next recomposition.
                            otmena.value = null
                            otvetNaVopros.value = "Вернул как было."
                            Izmeneniya.otmetit()
                        }
                    }
                    TextButton(
                        onClick = function,
                    ) { Text("↩ Вернуть") }
                }
                // Dismiss clears only the message; otmena keeps its value.
                val function = remember { { otvetNaVopros.value = "" } }
                TextButton(
                    onClick = function,
                ) { Text("Понятно") }
            }
}
