/*
 * Shows and edits the word rules that tie payments and expenses to one project, reading and
 * writing them through Pravila with the current Android context. The rules for a project are those
 * whose action is "proekt" and whose value equals the project's uid. Pravila is read outside
 * Compose state, so every add or removal bumps a local counter to recompute the remembered list.
 * It then calls izmenilos so the caller can react.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

/** Привязки проекта: правило по словам -> этот проект. Пользователь указывает, по каким словам в оплате/трате
 *  считать, что она относится к этому проекту (например имя того, кто платит за аренду, номер автомата из чека). */
@Composable
fun BlokPrivyazki(p: Proekt, izmenilos: () -> Unit) {
    val ctx = LocalContext.current
    // Compose does not observe changes in Pravila, so incrementing this key is what makes the list
    // below refresh.
    var counter by remember { mutableIntStateOf(0) }
    // Re-read the rules whenever the counter changes or another project is shown
    val list = remember(counter, p.uid) {
        Pravila.vse(ctx).filter { it.deystvie == "proekt" && it.znachenie == p.uid }
    }
    var okno by remember { mutableStateOf(false) }
    // The typed words and the checkbox keep their values after the dialog closes, so reopening it
    // shows the last input.
    var slova by remember { mutableStateOf("") }
    var tolkoRashod by remember { mutableStateOf(false) }

    if (list.isNotEmpty()) {
        // Expense-only rules get a prefix, so a rule "аренда" and an expense-only rule "автомат 5"
        // show as "Привязано: аренда; расходы: автомат 5".
        Text("Привязано: " + list.joinToString("; ") { (if (it.tolkoRashod) "расходы: " else "") + it.soderzhit },
            fontSize = 12.sp, color = OazisCveta.seryy)
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(onClick = { okno = true }) { Text("+ Привязать") }
        // Removes every rule bound to this project at once; there is no way here to remove a
        // single rule.
        if (list.isNotEmpty()) TextButton(onClick = {
            list.forEach { Pravila.udalit(ctx, it.id) }
            counter++
            izmenilos()
        }) { Text("убрать") }
    }

    if (okno) {
        AlertDialog(
            onDismissRequest = { okno = false },
            confirmButton = {
                TextButton(onClick = {
                    if (slova.isNotBlank()) {
                        Pravila.dobavit(ctx, Pravilo(0, slova.trim(), tolkoRashod, false, "proekt", p.uid))
                        counter++
                        izmenilos()
                    }
                    okno = false
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { okno = false }) { Text("Отмена") } },
            title = { Text("Привязать к «${p.imya}»") },
            text = { Column {
                Text("Если в оплате или трате есть эти слова — она относится к «${p.imya}». Например: имя того, кто платит за аренду точки, номер автомата из чека.", fontSize = 13.sp)
                OutlinedTextField(slova, { slova = it }, label = { Text("слова через запятую") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(tolkoRashod, { tolkoRashod = it })
                    Text("только расходы", fontSize = 14.sp)
                }
            } }
        )
    }
}
