/*
 * Shows a dialog that records one income or expense entry for a project, or for one of its child
 * points, and passes it to Proekty.zapisat. On open it loads the child points, the top-level
 * project, and the custom category list stored in that project's settings. Every form field is
 * then kept in Compose state. The total is recomputed on each recomposition from the cup count,
 * from liters times price, or from the typed sum, and the confirm button stays disabled while the
 * total is null. Adding a custom category writes the parent's settings at once, whether or not the
 * entry is later saved.
 */
package ru.valrevia.dengi

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * dohod switches everything between income and expense: the category lists, the settings key and
 * the labels. zakryt runs on dismiss or cancel, while gotovo runs only after an entry has been
 * written.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OknoZapisiProekta(
    p: Proekt,
    dohod: Boolean,
    zakryt: () -> Unit,
    gotovo: () -> Unit,
) {
    val kontekst = LocalContext.current
    // Точки проекта (если p — группа); иначе точкой считается сам p
    val tochki = remember { Proekty.vse(kontekst).filter { it.roditel == p.uid } }
    val roditel = remember {
        // Custom categories live on the top-level project. That is p itself when it has no parent,
        // otherwise the parent looked up by uid, falling back to p if the lookup returns null.
        if (p.roditel.isEmpty()) p else Proekty.odin(kontekst, p.roditel) ?: p
    }
    var lichnye by remember {
        // Reads "statyi_d" for income and "statyi" for expense. A missing array gives an empty
        // list.
        val nabor = roditel.nastroyki.optJSONArray(if (dohod) "statyi_d" else "statyi")
        mutableStateOf<List<String>>(nabor?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList())
    }
    // Built-in categories depend on p.tip and come first, with custom ones appended. The list is
    // rebuilt on every recomposition, so a newly added custom category shows up immediately.
    val kategorii = (if (dohod) Proekty.kategoriiDohoda(p.tip) else Proekty.kategoriiRashoda(p.tip)) + lichnye
    // Starts on the first category. Because it is remembered, later changes to the list do not
    // reset it.
    var kategoriya by remember { mutableStateOf(kategorii.first()) }
    var novayaStatya by remember { mutableStateOf("") }
    var kilometry by remember { mutableStateOf("") }
    var toplivo by remember { mutableStateOf("Газ") }
    var litry by remember { mutableStateOf("") }
    var cenaZaLitr by remember { mutableStateOf("") }
    var summa by remember { mutableStateOf("") }
    var kolvoStakanov by remember { mutableStateOf("") }
    var opisanie by remember { mutableStateOf("") }
    var data by remember { mutableStateOf(LocalDate.now()) }
    // If p has a parent, p is already a point, so nothing is preselected and p is used. For a
    // group with exactly one child, that child is preselected. Otherwise the user picks one, or
    // the entry goes to the group itself.
    var vybrannayaTochka by remember { mutableStateOf<Proekt?>(if (p.roditel.isNotEmpty()) null else tochki.singleOrNull()) }
    val tochka = vybrannayaTochka ?: p
    // The cup price resolves from the point, then p, then p's parent, then 6500. Each level is
    // used only when the previous one has no "cena_stakana".
    val cenaStakana = tochka.chislo(
        "cena_stakana",
        p.chislo("cena_stakana", Proekty.odin(kontekst, p.roditel)?.chislo("cena_stakana", 6500L) ?: 6500L)
    )
    val dohodAvtomata = dohod && p.tip == "avtomaty"
    val litryChislo = litry.replace(',', '.').toDoubleOrNull()
    val cenaChislo = summaIzPolya(cenaZaLitr)
    // The checks run in priority order. Example: cups "3" at cenaStakana 6500 gives 19500. With
    // cups blank, summa blank, liters "2,5" (a comma is accepted) and a price parsing to 1200, the
    // total is round(3000.0) = 3000. Otherwise the typed sum is used. A non-numeric cups field
    // yields null rather than falling back to the sum.
    val itogSumma = when {
        dohodAvtomata && kolvoStakanov.isNotBlank() ->
            kolvoStakanov.toLongOrNull()?.let { it * cenaStakana }
        summa.isBlank() && litryChislo != null && cenaChislo != null ->
            Math.round(litryChislo * cenaChislo)
        else -> summaIzPolya(summa)
    }
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = {
            TextButton(
                enabled = itogSumma != null,
                onClick = {
                    itogSumma?.let { summaKopeek ->
                        val dop = JSONObject()
                        // The raw cup text is stored as a string, and only when it drove the
                        // total.
                        if (dohodAvtomata && kolvoStakanov.isNotBlank()) dop.put("stakany", kolvoStakanov)
                        // Fuel details are attached whenever the liters parse, even if the total
                        // came from the sum field. Price and km are added only if they parse.
                        if (litryChislo != null) {
                            dop.put("toplivo", toplivo)
                            dop.put("litry", litryChislo)
                            cenaChislo?.let { dop.put("cena_l", it) }
                            kilometry.toLongOrNull()?.let { dop.put("km", it) }
                        }
                        // Writes to the chosen point, or to p when none is selected. gotovo runs
                        // only after this call returns.
                        Proekty.zapisat(kontekst, vybrannayaTochka ?: p, dohod, kategoriya, summaKopeek, opisanie, data, dop)
                        gotovo()
                    }
                },
            ) { Text("Записать") }
        },
        dismissButton = { TextButton(zakryt) { Text("Отмена") } },
        title = { Text((if (dohod) "Доход · " else "Расход · ") + p.imya) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The label wording depends on p.tip. Chip clicks only set the selection and never
                // clear it back to none.
                if (tochki.isNotEmpty()) {
                    Text(
                        if (p.tip == "avtomaty") "Какой автомат" else "Какая точка",
                        color = OazisCveta.seryy,
                        fontSize = 12.sp,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        tochki.forEach { t ->
                            FilterChip(
                                selected = vybrannayaTochka == t,
                                onClick = { vybrannayaTochka = t },
                                label = { Text(t.imya) },
                            )
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    kategorii.forEach { k ->
                        FilterChip(
                            selected = kategoriya == k,
                            onClick = { kategoriya = k },
                            label = { Text(k) },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = novayaStatya,
                        onValueChange = { novayaStatya = it },
                        label = { Text("Своя статья") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            val s = novayaStatya.trim()
                            if (s.isNotEmpty() && s !in kategorii) {
                                // своя статья сохраняется в настройках родительского проекта
                                val nastroyki = JSONObject(roditel.nastroyki.toString())
                                nastroyki.put(if (dohod) "statyi_d" else "statyi", JSONArray(lichnye + s))
                                Proekty.zapisatNastroyki(kontekst, roditel.uid, nastroyki)
                                // Updating state after saving makes the new chip appear in
                                // kategorii and selects it. Blank input, or a name already among
                                // the built-in or custom categories, is ignored.
                                lichnye = lichnye + s
                                kategoriya = s
                                novayaStatya = ""
                            }
                        },
                    ) { Text("Добавить") }
                }
                // Fuel fields appear only for expenses of "smeny" projects in the "Авто" category.
                if (!dohod && p.tip == "smeny" && kategoriya == "Авто") {
                    Row {
                        listOf("Газ", "Бензин", "Дизель").forEach { t ->
                            FilterChip(
                                selected = toplivo == t,
                                onClick = { toplivo = t },
                                label = { Text(t) },
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                    }
                    Row {
                        OutlinedTextField(
                            value = litry,
                            onValueChange = { litry = it },
                            label = { Text("Литры") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(4.dp))
                        // The price is parsed by summaIzPolya, the same parser as the sum field,
                        // and only counts when the sum field is blank.
                        OutlinedTextField(
                            value = cenaZaLitr,
                            onValueChange = { cenaZaLitr = it },
                            label = { Text("Цена литра, ₽") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    OutlinedTextField(
                        value = kilometry,
                        onValueChange = { kilometry = it },
                        label = { Text("Пробег, км") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                // Cup count input for vending-machine income. The label shows the resolved cup
                // price formatted by Summa.tekst.
                if (dohodAvtomata) {
                    OutlinedTextField(
                        value = kolvoStakanov,
                        onValueChange = { kolvoStakanov = it },
                        label = { Text("Стаканов × ${Summa.tekst(cenaStakana)}") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // A filled cups field takes priority over the sum field below.
                    Text("…или сумму выручки:", color = OazisCveta.seryy, fontSize = 12.sp)
                }
                OutlinedTextField(
                    value = summa,
                    onValueChange = { summa = it },
                    label = { Text("Сумма, ₽") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                OutlinedTextField(
                    value = opisanie,
                    onValueChange = { opisanie = it },
                    label = {
                        Text(if (dohod) "Описание (по желанию)" else "На что потрачено")
                    },
                    singleLine = true,
                )
                // DatePickerDialog uses 0-based months, so the month is shifted by one in each
                // direction.
                OutlinedButton(
                    onClick = {
                        DatePickerDialog(
                            kontekst,
                            { _, god, mes, den ->
                                data = LocalDate.of(god, mes + 1, den)
                            },
                            data.year,
                            data.monthValue - 1,
                            data.dayOfMonth,
                        ).show()
                    },
                ) { Text("Дата: $data") }
                // Preview of the computed total. It is hidden whenever the confirm button is
                // disabled.
                itogSumma?.let {
                    Text("Запишу: ${Summa.tekst(it)}", fontWeight = FontWeight.SemiBold)
                }
            }
        },
    )
}
