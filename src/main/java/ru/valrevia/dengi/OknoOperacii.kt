/*
 * Shows a Compose dialog that edits or creates one money operation. It copies the operation's
 * fields into local state, and on save passes a copy of the original, with the edited values, to
 * onSokhranit. When the operation has no group and no subcategory, both are prefilled from
 * baza.gruppaDlya, and the chosen pair can be remembered against the trimmed description through
 * zapomnitGruppu before saving. Whenever the category is missing from the list for the current
 * income or expense type, it is re-guessed from the description. The dismiss button deletes an
 * existing operation and cancels a new one.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All state is remembered without keys, so passing a different o while the dialog stays in
 * composition does not reset the fields.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OknoOperacii(o: Operaciya, novaya: Boolean,
                 onZakryt: () -> Unit, onSokhranit: (Operaciya) -> Unit, onUdalit: () -> Unit,
                 otmena: String? = null) {
    val k = LocalContext.current
    val dohod = remember { mutableStateOf(o.dohod) }
    // A zero amount starts as an empty field. Otherwise poleIzSummy gives the editable text, with
    // no currency sign or group separators.
    val summa = remember { mutableStateOf(if (o.summa == 0L) "" else poleIzSummy(o.summa)) }
    val opisanie = remember { mutableStateOf(o.opisanie) }
    val kategoriya = remember { mutableStateOf(o.kategoriya) }
    val den = remember { mutableStateOf(o.den) }
    val koshelek = remember { mutableStateOf(o.koshelek) }
    val baza = remember { Baza.poluchit(k) }
    // Группа/подкатегория: если операция ещё не распределена — предлагаем по описанию
    val predlozhenie = remember(o.opisanie) {
        if (o.gruppa.isEmpty() && o.podkat.isEmpty()) baza.gruppaDlya(o.opisanie) else null
    }
    // Each field falls back on its own. For example, an operation with gruppa "Дом" and an empty
    // podkat gets no suggestion, because predlozhenie needs both empty, so podkat stays "".
    val gruppa = remember { mutableStateOf(if (o.gruppa.isEmpty()) predlozhenie?.first ?: "" else o.gruppa) }
    val podkat = remember { mutableStateOf(if (o.podkat.isEmpty()) predlozhenie?.second ?: "" else o.podkat) }
    // This is on by default, so the pair is remembered on save unless the user unchecks the box
    // shown at the end of the dialog.
    val zapomnit = remember { mutableStateOf(true) }
    // null hides the custom group input, and "" opens it empty.
    val novayaGruppa = remember { mutableStateOf<String?>(null) }
    // This is read once, so a group typed through "+ своя" is selected but never added to these
    // chips.
    val nabor = remember { baza.vseGruppy() }

    val list = if (dohod.value) Kategorii.DOHODY else Kategorii.RASHODY
    // Категории нет в текущем списке — подбираем её по описанию
    if (list.none { it.nazvanie == kategoriya.value }) {
        kategoriya.value = Kategorii.uznat(opisanie.value, dohod.value)
    }

    // null means the text did not parse. It disables the save button and marks the amount field as
    // an error.
    val kop = summaIzPolya(summa.value)
    AlertDialog(onDismissRequest = onZakryt,
        confirmButton = { Button(enabled = kop != null, onClick = {
            if (kop != null) {
                // This is the same condition that shows the checkbox, so only pairs the user could
                // see and uncheck are stored.
                if (zapomnit.value && opisanie.value.isNotBlank() && (gruppa.value.isNotEmpty() || podkat.value.isNotBlank()))
                    baza.zapomnitGruppu(opisanie.value.trim(), gruppa.value, podkat.value)
                // copy keeps every field not listed, such as bank and sostoyanie. The description
                // is trimmed here, but podkat is saved as typed.
                onSokhranit(o.copy(dohod = dohod.value, summa = kop, opisanie = opisanie.value.trim(),
                    kategoriya = kategoriya.value, den = den.value, koshelek = koshelek.value,
                    gruppa = gruppa.value, podkat = podkat.value))
            }
        }) { Text("Сохранить") } },
        dismissButton = {
            if (!novaya) Button(onClick = onUdalit) { Text("Удалить") }
            else Button(onClick = onZakryt) { Text(otmena ?: "Отмена") }
        },
        title = { Text(when {
            // The order matters. A new operation with no amount is a fresh entry, a new one with
            // an amount is a prefilled draft, and an existing one waiting in "podtverdit" asks the
            // user to confirm bank data.
            novaya && o.summa == 0L -> if (o.dohod) "Новый доход" else "Новый расход"
            novaya -> "Черновик"
            o.sostoyanie == "podtverdit" -> "Из банка: верно?"
            else -> "Операция"
        }) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            Row { FilterChip(selected = !dohod.value, onClick = { dohod.value = false }, label = { Text("Расход") })
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = dohod.value, onClick = { dohod.value = true }, label = { Text("Доход") }) }
            OutlinedTextField(value = summa.value,
                onValueChange = { summa.value = it },
                label = { Text("Сумма") }, singleLine = true, isError = kop == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = opisanie.value, onValueChange = { opisanie.value = it },
                label = { Text("Описание") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            VyborDnya(den.value) { den.value = it }
            if (o.bank.isNotEmpty()) {
                // Bank, card and time are joined with " · ", and empty card or null time is
                // skipped, for example "Bank · карта 1234".
                val poz = buildList {
                    add(o.bank)
                    if (o.karta.isNotEmpty()) add("карта ${o.karta}")
                    o.vremya?.let { add(it) }
                }
                Text(poz.joinToString(" · "), color = OazisCveta.seryy, fontSize = 12.sp)
            }

            // The receipt and details blocks appear only for saved operations, and BlokPodrobno
            // also receives the close callback.
            if (!novaya) {
                BlokCheka(o)
                BlokPodrobno(o, onZakryt)
            }

            // The chips also appear when business mode is off but the operation is already "ip",
            // so it can still be moved back. "Личный" counts as selected for any value other than
            // "ip".
            if (Biznes.vkl(k) || o.koshelek == "ip") {
                Row(Modifier.padding(top = 6.dp)) {
                    FilterChip(selected = koshelek.value != "ip", onClick = { koshelek.value = "lichnoe" }, label = { Text("Личный") })
                    Spacer(Modifier.width(8.dp))
                    FilterChip(selected = koshelek.value == "ip", onClick = { koshelek.value = "ip" }, label = { Text("ИП") })
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("Категория", color = OazisCveta.seryy, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (k2 in list) FilterChip(selected = k2.nazvanie == kategoriya.value, onClick = { kategoriya.value = k2.nazvanie }, label = { Text(k2.nazvanie) })
            }
            Spacer(Modifier.height(8.dp))
            Text("Группа (своя: «Иван личное», «Дом», «Авто»…)", color = OazisCveta.seryy, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (g in nabor) FilterChip(selected = g == gruppa.value, onClick = { gruppa.value = g }, label = { Text(g) })
                FilterChip(selected = false, onClick = { novayaGruppa.value = "" }, label = { Text("+ своя") })
            }
            val ng = novayaGruppa.value
            if (ng != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = ng, onValueChange = { novayaGruppa.value = it },
                        placeholder = { Text("Название группы") },
                        singleLine = true, modifier = Modifier.weight(1f))
                    // Blank input closes the field without changing the group. Otherwise the name
                    // is trimmed and its first letter capitalised.
                    TextButton(onClick = {
                        val im = ng.trim()
                        if (im.isNotBlank()) gruppa.value = im.replaceFirstChar { it.uppercase() }
                        novayaGruppa.value = null
                    }) { Text("Ок") }
                }
            }
            OutlinedTextField(value = podkat.value, onValueChange = { podkat.value = it },
                label = { Text("Подкатегория") }, placeholder = { Text("Например, продукты") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            // This is recomputed only when the category changes.
            val vseP = remember(kategoriya.value) { baza.vsePodkat(kategoriya.value) }
            if (vseP.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (p in vseP) FilterChip(selected = p == podkat.value, onClick = { podkat.value = p }, label = { Text(p) })
                }
            }
            if (opisanie.value.isNotBlank() && (gruppa.value.isNotEmpty() || podkat.value.isNotBlank())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = zapomnit.value, onCheckedChange = { zapomnit.value = it })
                    Text("Запомнить для «${opisanie.value.trim().take(30)}» — следующие такие траты сами", fontSize = 13.sp)
                }
            }
        } })
}
