/*
 * Shows incoming payments from the first day of the current year, grouped by the counterparty that
 * Kontragenty.uznat matches from each payment description. A counterparty with no payments gets an
 * empty group. When a counterparty is selected, its card replaces the list. The integer state s
 * acts as a reload key: closing a card, saving in the editor dialog or assigning an unidentified
 * payment increments it, and that re-reads counterparties and payments. The card has its own
 * counter a, which reloads its reports after a file is attached or the counterparty is edited.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Экран контрагентов: поступления с начала года, разложенные по контрагентам
 *  по словам в назначении платежа. Тап по контрагенту открывает его карточку,
 *  тап по неопознанному поступлению — выбор, к какому контрагенту его отнести. */
@Composable
fun EkranKontragentov(obnovlenie: Int) {
    val context = LocalContext.current
    // The payment range runs from day 1 of today's year up to today, and it is recomputed on every
    // recomposition.
    val segodnya = LocalDate.now()
    // s carries no data; it is only incremented so that the remember blocks below see a new key.
    val s = remember { mutableIntStateOf(0) }
    val zn = s.intValue
    // Both lists are re-read when the caller changes obnovlenie or when s is incremented, and are
    // otherwise reused across recompositions.
    val kontragenty = remember(obnovlenie, zn) { Kontragenty.vse(context) }
    val operacii = remember(obnovlenie, zn) { Kontragenty.postupleniya(context, segodnya.withDayOfYear(1), segodnya) }
    // Payments for which uznat returns null fall under the null key, and that group becomes the
    // unidentified section.
    val poKontragentu = remember(kontragenty, operacii) {
        operacii.groupBy { Kontragenty.uznat(it.opisanie, kontragenty)?.uid }
    }

    // While this holds a counterparty, the function draws only its card and returns early.
    var vybran = remember { mutableStateOf<Kontragent?>(null) }
    val pokazatRedaktor = remember { mutableStateOf(false) }
    // A non-null value opens the dialog that asks whose payment this is.
    val vybrannayaOperaciya = remember { mutableStateOf<Operaciya?>(null) }   // о чём спрашиваем

    val vybranniy = vybran.value
    if (vybranniy != null) {
        // The card receives only this counterparty's group, or an empty list if none matched. Its
        // back callback clears the selection and increments s, so edits made in the card are seen
        // by the list.
        EkranKontragenta(vybranniy, poKontragentu[vybranniy.uid].orEmpty(), { vybran.value = null; s.intValue++ })
        // Returning here skips the list and both dialogs below.
        return
    }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(vertical = 12.dp)) {

        // ── заголовок ──
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Контрагенты", fontSize = 20.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            }
        }

        // поступления по контрагентам — колонки: контрагент, платежи, сумма
        items(kontragenty.size, key = { kontragenty[it].uid }) { i ->
            KontragentCardItem(kontragenty, poKontragentu, segodnya, vybran, context, i)
        }

        // ── кнопка добавления ──
        item {
            TextButton(onClick = { pokazatRedaktor.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("+ добавить контрагента вручную")
            }
        }

        // ── неопознанные поступления: тап по строке спрашивает, чьё ──
        val neopoz = poKontragentu[null].orEmpty()
        // The header and rows appear only when at least one payment is unidentified.
        if (neopoz.isNotEmpty()) {
            item {
                // The total covers every unidentified payment, not just the 100 rows shown below.
                Text(
                    "неопознанные поступления: ${Summa.tekst(neopoz.sumOf { it.summa })}",
                    fontSize = 12.sp, color = Color.Gray,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 2.dp),
                )
            }
            // Rows are shown newest first by id, capped at 100. The "b" prefix keeps these keys
            // apart from the counterparty uid keys in the same LazyColumn.
            items(neopoz.sortedByDescending { it.id }.take(100), key = { "b${it.id}" }) { o ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { vybrannayaOperaciya.value = o }.padding(vertical = 4.dp),
                ) {
                    Text(
                        Summa.tekst(o.summa) + " · " + o.opisanie,
                        fontSize = 13.sp, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        item { Spacer(Modifier.height(80.dp)) }
    }

    // ── окно добавления контрагента ──
    if (pokazatRedaktor.value) {
        // A null counterparty makes the dialog create a new one, and confirming increments s so
        // the list re-reads.
        OknoKontragenta(null, { pokazatRedaktor.value = false }, { s.intValue++ })
    }

    // к какому контрагенту отнести неопознанное поступление
    val op = vybrannayaOperaciya.value
    if (op != null) {
        // The confirm button only closes the dialog; the assignment happens through the
        // counterparty buttons.
        AlertDialog(
            onDismissRequest = { vybrannayaOperaciya.value = null },
            confirmButton = { TextButton(onClick = { vybrannayaOperaciya.value = null }) { Text("закрыть") } },
            title = { Text("Чьё это поступление?") },
            text = {
                Column {
                    Text(Summa.tekst(op.summa) + " · " + op.opisanie, fontSize = 13.sp)
                    // Each button appends a keyword taken from the description and saves the
                    // counterparty. For example, "  Оплата по счёту" becomes "  оплата по счету",
                    // then take(40) and trim give "оплата по счету". Leading spaces count toward
                    // the 40 characters because take runs before trim. Incrementing s then
                    // regroups the payments, so this one can move out of the unidentified section.
                    kontragenty.forEach { k ->
                        TextButton(
                            onClick = {
                                val novoe = op.opisanie.lowercase().replace('ё', 'е').take(40).trim()
                                Kontragenty.zapisat(context, k.copy(slova = k.slova + novoe))
                                vybrannayaOperaciya.value = null
                                s.intValue++
                            },
                        ) { Text(k.imya.ifBlank { "?" }) }
                    }
                }
            },
        )
    }
}

@Composable
private fun EkranKontragenta(k: Kontragent, operacii: List<Operaciya>, nazad: () -> Unit) {
    val context = LocalContext.current
    var a = remember { mutableIntStateOf(0) }
    val zn = a.intValue
    // Reports are re-read when a is incremented or when a different uid is shown.
    val otchety = remember(zn, k.uid) { Kontragenty.otchety(context, k.uid) }
    // окно редактирования контрагента
    var pravit = remember { mutableStateOf(false) }
    // The picker returns a document Uri, or null if the user cancels, in which case nothing
    // happens.
    val vybratFayl = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            // Reading the file runs on a plain background thread, not the UI thread.
            Thread {
                var msg: String? = null
                // An exception is handled the same way as a null result, and both show the failure
                // toast.
                try { msg = Kontragenty.prikrepit(context, k.uid, uri) }
                catch (e: Exception) { msg = null }
                val msg2 = msg
                // The toast and the state write are posted to the main looper. a is incremented on
                // failure too, which re-reads the reports either way.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    android.widget.Toast.makeText(context,
                        if (msg2 == null) "Не получилось прочитать файл" else "Прикреплён: " + msg2,
                        android.widget.Toast.LENGTH_SHORT).show()
                    a.intValue = a.intValue + 1
                }
            }.start()
        }
    }

    // System back goes through nazad, which in the list screen also clears the selection and
    // increments its counter.
    androidx.activity.compose.BackHandler { nazad() }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
    ) {
        // The header gets the state holders pravit and a, so its buttons can open the editor and
        // trigger reloads.
        item {
            // шапка карточки: назад, правка, удаление, отчёты с прикреплением, итог за год
            EkranKontragentaItem(nazad, k, otchety, vybratFayl, operacii, context, pravit, a)
        }

        // а это — само движение: построчный учёт поступлений
        items(operacii.sortedByDescending { it.id }, key = { it.id }) { o ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(Summa.tekst(o.summa), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(o.opisanie, fontSize = 11.sp, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The right-hand column shows the payment's day as formatted by podpisDnya.
                Text(podpisDnya(o.den), fontSize = 11.sp, color = Color.Gray, textAlign = TextAlign.End)
            }
        }

        item { Spacer(Modifier.height(80.dp)) }
    }

    if (pravit.value) {
        // Confirming increments a, which re-reads only the reports; k itself stays the object
        // passed from the parent until the card is left.
        OknoKontragenta(k, { pravit.value = false }, { a.intValue = a.intValue + 1 })
    }
}

@Composable
private fun OknoKontragenta(kontragent: Kontragent?, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the fields are filled from kontragent only on first composition.
    // Keywords are joined with ", " for editing.
    val imyaVvoda = remember { mutableStateOf(kontragent?.imya ?: "") }
    val slovaVvod = remember { mutableStateOf(kontragent?.slova?.joinToString(", ") ?: "") }
    // Saving is done by OknoKontragentaContent, which receives both text states. Cancel and
    // dismiss only call onDismiss.
    AlertDialog(

        onDismissRequest = onDismiss,
        title = { Text(if (kontragent == null) "Новый контрагент" else "Контрагент") },

        text = {
            Column {
                OutlinedTextField(
                    imyaVvoda.value, { imyaVvoda.value = it },
                    label = { Text("Название") },
                    singleLine = true,
                )
                OutlinedTextField(
                    slovaVvod.value, { slovaVvod.value = it },
                    label = { Text("Слова в назначении платежа") },
                    singleLine = false,
                )
            }
        },
        confirmButton = {
            OknoKontragentaContent(kontragent, context, onConfirm, onDismiss, imyaVvoda, slovaVvod)
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },

    )
}
