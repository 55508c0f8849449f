/*
 * Composable section that lists the user's saved cards, accounts and contracts, suggests unsaved
 * numbers and contracts found in recent operations, and edits one card in a dialog. The remembered
 * lists are keyed on the shared version counter, so changing it re-reads cards from Karty and
 * operations from Baza. Choosing a card stores it in selectedKarta, which opens the AlertDialog,
 * and clearing it closes the dialog. The dialog keeps its own editable copies of the fields and
 * passes them, with the shared state, to razdelKart2 for the confirm button.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RazdelKart() {
    val context = LocalContext.current
    // Any change to this counter recomputes every remember keyed on it, so one increment reloads
    // the saved cards and both suggestion lists together.
    val version = remember { mutableIntStateOf(0) }
    val karty = remember(version.intValue) { Karty.vse(context) }
    // Numbers seen in recent operations that are not saved as cards yet
    val kartyZaPoslednie = remember(version.intValue) {
        // The window runs from six months ago to today; numbers already saved, matched on the
        // pair's first value, are dropped, and at most 12 remain.
        val polgodaNazad = LocalDate.now().minusMonths(6)
        Karty.najti(Baza.poluchit(context).zaDniKromeSkrytyh(polgodaNazad, LocalDate.now()))
            .filter { para -> karty.none { it.nomer == para.first } }
            .take(12)
    }
    // Null means the dialog is closed; a non-null card makes the block below show the editor for
    // it.
    val selectedKarta = remember { mutableStateOf<Karta?>(null) }
    val searchImya = remember { mutableStateOf("") }
    // Contracts seen in the last year that are not saved as cards yet
    val dogovory = remember(version.intValue) {
        // Contracts use a wider twelve-month window than card numbers and are capped at 10 after
        // the saved ones are filtered out.
        val goda = LocalDate.now().minusMonths(12)
        Karty.dogovory(Baza.poluchit(context).zaDniKromeSkrytyh(goda, LocalDate.now()))
            .filter { para -> karty.none { it.nomer == para.first } }
            .take(10)
    }
    Razdel("💳", "Мои карты, счета и договоры") {
        // The content gets the mutable holders themselves rather than their values, so it can
        // select a card, change the search text or bump the version.
        with(RazdelKartContent(
            karty,
            kartyZaPoslednie,
            dogovory,
            context,
            selectedKarta,
            searchImya,
            version
        )) { Content() }
    }
    val k = selectedKarta.value
    if (k != null) {
        // These copies are seeded from the selected card only on first composition of the dialog;
        // edits stay local until razdelKart2 receives them, and Cancel or dismiss just clears the
        // selection and discards them.
        var nomer by remember { mutableStateOf(k.nomer) }
        var imya by remember { mutableStateOf(k.imya) }
        var koshelek by remember { mutableStateOf(k.koshelek) }
        var rol by remember { mutableStateOf(k.rol) }
        var proekt by remember { mutableStateOf(k.proekt) }
        AlertDialog(
            onDismissRequest = { selectedKarta.value = null },
            confirmButton = {
                razdelKart2(context, nomer, imya, rol, koshelek, proekt, selectedKarta, searchImya, version)
            },
            dismissButton = {
                TextButton(onClick = { selectedKarta.value = null }) { Text("Отмена") }
            },
            title = { Text("Карта или счёт") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Input keeps digits only and at most 20 of them, so pasting "4276 1234"
                    // leaves "42761234".
                    OutlinedTextField(
                        value = nomer,
                        onValueChange = { nomer = it.filter { ch -> ch.isDigit() }.take(20) },
                        label = { Text("Номер") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = imya,
                        onValueChange = { imya = it },
                        label = { Text("Название") },
                        singleLine = true,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One chip per role; tapping sets rol to that role's id, so a chip shows
                        // as selected only when rol equals its id.
                        for (t in Karty.ROLI) {
                            FilterChip(
                                selected = rol == t.id,
                                onClick = { rol = t.id },
                                label = { Text(t.nazvanie) },
                            )
                        }
                    }
                    // Four digits found in a large share of recent operations likely belong to the paying card
                    val etoNashaPohozhe = remember(nomer, rol) {
                        // Because of the && short-circuit, Baza is queried only when a role is
                        // chosen and exactly four digits are entered; the three-month check reruns
                        // whenever nomer or rol changes.
                        rol.isNotEmpty() && nomer.length == 4 && run {
                            val nedavnie = Baza.poluchit(context).zaDniKromeSkrytyh(
                                LocalDate.now().minusMonths(3),
                                LocalDate.now(),
                            )
                            Pravila.etoNomerKarty(nomer, nedavnie)
                        }
                    }
                    if (etoNashaPohozhe) {
                        Text(
                            "⚠️ Эти 4 цифры есть в большой доле всех операций — похоже, это карта, с которой вы платите. Тогда выберите «Личная карта».",
                            color = Color(0xFFD32F2F),
                            fontSize = 12.sp,
                        )
                    }
                    // The role ids "kredit" and "svoy" each get a grey hint explaining how their
                    // transfers will be counted.
                    if (rol == "kredit") {
                        Text(
                            "Платежи на этот договор станут «Кредиты и долги», выдача кредита — не доход.",
                            color = OazisCveta.seryy,
                            fontSize = 12.sp,
                        )
                    }
                    if (rol == "svoy") {
                        Text(
                            "Переводы на него и с него — между своими: не трата и не доход.",
                            color = OazisCveta.seryy,
                            fontSize = 12.sp,
                        )
                    }
                    // Roles in Karty.NAKOPLENIYA get no project picker; instead the note names the
                    // savings jar after the card's name, showing "…" while the name is blank.
                    if (rol !in Karty.NAKOPLENIYA) {
                        Text("Проект (необязательно)", color = OazisCveta.seryy, fontSize = 12.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The project list is loaded once per context; a chip's label is empty
                            // when Proekty.odin returns null for that project.
                            val proekty = remember(context) { Karty.proekty(context) }
                            for (p in proekty) {
                                FilterChip(
                                    selected = proekt == p,
                                    onClick = { proekt = p },
                                    label = { Text(Proekty.odin(context, p)?.let { "${it.emoji} ${it.imya}" }.orEmpty()) },
                                )
                            }
                        }
                    } else {
                        Text(
                            "Переводы на него — в копилку «${imya.ifBlank { "…" }}», обратно — из копилки; не траты и не доходы.",
                            color = OazisCveta.seryy,
                            fontSize = 12.sp,
                        )
                    }
                }
            },
        )
    }
}
