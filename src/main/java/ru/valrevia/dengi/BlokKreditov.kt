/*
 * Shows a section listing credits, either personal ones or those of the sole proprietor depending
 * on ip. It shows a monthly total, one row per credit and a dialog for adding, editing or closing
 * a credit. The list is loaded inside remember, keyed by versiya, ip and a local obnovit counter,
 * so it is re-read only when one of those changes. The dialog calls gotovo after each write, and
 * gotovo increments obnovit, which forces that reload. The dialog stays open while novyy is set or
 * okno holds a credit, and its zakryt callback clears both.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Список кредитов с добавлением/редактированием. */
@Composable
fun BlokKreditov(versiya: Int, ip: Boolean) {
    val ctx = LocalContext.current
    // obnovit is used only as a remember key, so incrementing it throws away the cached list.
    var obnovit by remember { mutableIntStateOf(0) }
    // If obnovit were not among the keys, a saved change would not appear until versiya or ip
    // changed.
    val l = remember(versiya, obnovit, ip) { Kredity.vse(ctx, ip) }
    var okno by remember { mutableStateOf<Obyazatelstvo?>(null) }
    var novyy by remember { mutableStateOf(false) }
    // seg is read again on every recomposition, so the next payment date follows the current day.
    val seg = LocalDate.now()

    Razdel("🏦", if (ip) "Кредиты ИП" else "Кредиты") {
        if (l.isEmpty()) {
            Text(
                if (ip) "Кредиты, взятые на ИП. Личные — в «Деньгах»."
                else "Добавьте кредиты — покажу, сколько платить в месяц, и напомню накануне платежа.",
                color = OazisCveta.seryy, fontSize = 13.sp
            )
        } else {
            // Свод: сколько платить в месяц по всем кредитам.
            val vMes = Kredity.vMesyac(l)
            // The total debt sums summa over every credit, while the monthly figure comes from
            // Kredity.vMesyac.
            val dolg = l.sumOf { it.summa }
            Text(
                "Платить в месяц: ${Summa.tekst(vMes)} · долг всего ${Summa.tekst(dolg)}",
                fontWeight = FontWeight.SemiBold, fontSize = 15.sp
            )
        }
        l.forEach { credit ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(credit.imya, fontSize = 15.sp)
                    val dolgStr = Summa.tekst(credit.summa)
                    // A rate of zero or below is left out of the line entirely.
                    val stavkaStr = if (credit.procent > 0) " · ${credit.procent} %" else ""
                    val den = credit.denPlatezha
                    // When blizhayshiy returns null, the row shows no next payment date.
                    val blizhDen = Kredity.blizhayshiy(den, seg)
                    val blizhStr = if (blizhDen != null) {
                        // The day is not padded but the month is padded to two digits, so 5 March
                        // prints as "5.03".
                        val dayMonth = "${blizhDen.dayOfMonth}." + "%02d".format(blizhDen.monthValue)
                        " · следующий $dayMonth"
                    } else ""
                    Text("долг $dolgStr$stavkaStr$blizhStr", color = OazisCveta.seryy, fontSize = 12.sp)
                }
                Text(
                    "${Summa.tekst(credit.platezhMes)}/мес",
                    fontWeight = FontWeight.SemiBold
                )
                // Setting okno opens the dialog in edit mode for this credit.
                TextButton(onClick = { okno = credit }) { Text("Изменить") }
            }
        }
        // Setting novyy while okno is null opens the dialog for a new credit.
        OutlinedButton(onClick = { novyy = true }) { Text("➕ Добавить кредит") }
    }
    if (novyy || okno != null) {
        OknoKredita(
            k = okno,
            ip = ip,
            zakryt = {
                novyy = false; okno = null
            },
            gotovo = { obnovit++ }
        )
    }
}

/** Диалог добавления или правки кредита. */
@Composable
private fun OknoKredita(
    k: Obyazatelstvo?,
    ip: Boolean,
    zakryt: () -> Unit,
    gotovo: () -> Unit
) {
    val c = LocalContext.current
    // These remember calls have no keys, so the fields are filled from k only when the dialog
    // enters composition. Closing clears both triggers and removes the dialog, so the next opening
    // starts fresh.
    var imya by remember { mutableStateOf(k?.imya ?: "") }
    // The stored amount is shown in rubles with kopecks, so 150050 shows as "1500,50".
    var dolg by remember { mutableStateOf(k?.let { poleIzSummy(it.summa) } ?: "") }
    var platezh by remember { mutableStateOf(k?.let { poleIzSummy(it.platezhMes) } ?: "") }
    // A day or rate of zero is shown as an empty field rather than "0".
    var den by remember {
        mutableStateOf(
            if (k != null && k.denPlatezha > 0) k.denPlatezha.toString() else ""
        )
    }
    var stavka by remember {
        mutableStateOf(
            if (k != null && k.procent > 0) k.procent.toString() else ""
        )
    }
    // The numeric keyboard only suggests the input type. Only the day field filters what is typed.
    val chislo = KeyboardOptions(keyboardType = KeyboardType.Number)

    // On save, a new credit starts from a blank Obyazatelstvo with kind "kredit_ip" or "kredit_fl"
    // and stage "plachu". The entered fields are then copied in. An empty name becomes "Кредит",
    // and unparsable amounts become 0. The day is clamped to 0..31, so "45" is saved as 31. In the
    // rate, a comma is turned into a dot, so "12,5" becomes 12.5. gotovo runs before zakryt so the
    // list reloads as the dialog closes.
    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text(if (k == null) "Новый кредит" else "Кредит") },
        text = {
            Column {
                OutlinedTextField(
                    value = imya,
                    onValueChange = { imya = it },
                    label = { Text("Название (ипотека, авто…)") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = dolg,
                    onValueChange = { dolg = it },
                    label = { Text("Остаток долга, ₽") },
                    singleLine = true,
                    keyboardOptions = chislo
                )
                OutlinedTextField(
                    value = platezh,
                    onValueChange = { platezh = it },
                    label = { Text("Платёж в месяц, ₽") },
                    singleLine = true,
                    keyboardOptions = chislo
                )
                OutlinedTextField(
                    value = den,
                    onValueChange = { den = it.filter { ch -> ch.isDigit() }.take(2) },
                    label = { Text("День платежа") },
                    singleLine = true,
                    keyboardOptions = chislo
                )
                // Any text is accepted here, and text that does not parse as a number is saved as
                // a rate of 0.0.
                OutlinedTextField(
                    value = stavka,
                    onValueChange = { stavka = it },
                    label = { Text("% (для вычета)") },
                    singleLine = true,
                    keyboardOptions = chislo
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val est = (k ?: Obyazatelstvo(
                    0L, "", if (ip) "kredit_ip" else "kredit_fl", 0L, 0.0, 0.0, null, 0L,
                    "plachu", null, null, "", ""
                )).copy(
                    imya = imya.trim().ifEmpty { "Кредит" },
                    summa = summaIzPolya(dolg) ?: 0,
                    platezhMes = summaIzPolya(platezh) ?: 0,
                    denPlatezha = den.toIntOrNull()?.coerceIn(0, 31) ?: 0,
                    procent = stavka.replace(',', '.').toDoubleOrNull() ?: 0.0
                )
                Riski.zapisat(c, est)
                gotovo(); zakryt()
            }) { Text("Сохранить") }
        },
        dismissButton = {
            Row {
                // Closing is offered only for an existing credit. It writes a copy with stadiya
                // set to "zakryt" and keeps every other field as stored, ignoring unsaved edits in
                // the form.
                if (k != null) {
                    TextButton(onClick = {
                        Riski.zapisat(c, k.copy(stadiya = "zakryt"))
                        gotovo(); zakryt()
                    }) { Text("Закрыть кредит") }
                }
                // Cancel only closes the dialog. It skips gotovo, so the list is not reloaded.
                TextButton(onClick = zakryt) { Text("Отмена") }
            }
        }
    )
}
