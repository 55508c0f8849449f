/*
 * Composable screen for one project that works out a date range from the selected period, loads
 * two reports and the list of entries for it, and hands them to addProektItems inside a
 * LazyColumn. The state holders themselves go to addProektItems, so list items open dialogs by
 * setting them. Each dialog that completes increments the versiya counter, and because versiya
 * feeds both otchetVFone calls and keys the zapisi cache, that increment triggers a reload. A
 * nested project replaces this screen while it is open, and the settings dialog writes into
 * p.nastroyki before persisting it through Proekty.zapisatNastroyki.
 */
package ru.valrevia.dengi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun EkranProekta(p: Proekt, index: Int, nazad: () -> Unit, izmenilos: () -> Unit) {
    val kontekst = LocalContext.current
    val segodnya = LocalDate.now()
    // Kept as a holder in versiyaSt so that addProektItems can read and bump the same counter this
    // screen uses.
    val versiyaSt = remember { mutableIntStateOf(0) }
    var versiya by versiyaSt
    val periodSt = remember { mutableStateOf("mes") }
    var period by periodSt

    // Only "mes" and "god" are matched; any other value starts at 2000-01-01. For example, on 15
    // March "mes" gives 1 March and "god" gives 1 January, and the range always ends at segodnya.
    val ot = when (period) {
        "mes" -> segodnya.withDayOfMonth(1)
        "god" -> segodnya.withDayOfYear(1)
        else -> LocalDate.of(2000, 1, 1)
    }

    val otchetPerioda = otchetVFone(kontekst, p, ot, segodnya, index, versiya, period)
    // Unlike the call above, this one passes null bounds and no period argument, so it does not
    // change when the period is switched.
    val otchetVse = otchetVFone(kontekst, p, null, null, index, versiya)
    // The list is rebuilt only when versiya, index, the project uid or period changes; ot itself
    // is not a key.
    val zapisi = remember(versiya, index, p.uid, period) { Proekty.zapisi(kontekst, p, ot, segodnya) }

    val novyiSt = remember { mutableStateOf(false) }
    var pokazatNovyiProekt by novyiSt
    val nastroykiSt = remember { mutableStateOf(false) }
    var pokazatNastroyki by nastroykiSt
    // null — окно записи закрыто; иначе — вид записи, с которым оно открыто.
    val zapisSt = remember { mutableStateOf<Boolean?>(null) }
    var pokazatZapis by zapisSt
    val redaktSt = remember { mutableStateOf<Operaciya?>(null) }
    var redaktOperacii by redaktSt
    val vlozhennyySt = remember { mutableStateOf<Proekt?>(null) }
    var vlozhennyy by vlozhennyySt
    // Starts empty and is passed on as snimokMap; this screen never reads it.
    val snimki = remember { mutableStateOf(emptyMap<Int, Snimok>()) }

    // Вложенный проект открывается поверх этого экрана.
    vlozhennyy?.let { verha ->
        EkranProekta(
            verha,
            index + versiya,
            { vlozhennyy = null; versiya++ },
            { versiya++ },
        )
        // Returning early leaves the nested screen as the only content, so its BackHandler and
        // list are the ones composed. Closing it clears vlozhennyy and bumps versiya, which makes
        // this level reload when it reappears.
        return
    }

    BackHandler { nazad() }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Шапка с периодом и итогами, аренда, напоминания, точки, смены, записи, по месяцам.
        addProektItems(
            proekt = p, otchet = otchetPerioda, context = kontekst, zapisi = zapisi, onBack = nazad,
            otchetVse = otchetVse, snimokMap = snimki, revision = versiyaSt,
            ot = ot, seg = segodnya,
            novaya = zapisSt, novayaTochka = novyiSt, nastroyki = nastroykiSt,
            izmenilos = { versiya++ }, editProekt = vlozhennyySt, editZapis = redaktSt, period = periodSt,
        )
    }

    // The vid comes from the header buttons: true opens an income entry and false an expense
    // entry. Only a completed entry bumps versiya.
    pokazatZapis?.let { vid ->
        OknoZapisiProekta(p, vid, { pokazatZapis = null }, { pokazatZapis = null; versiya++ })
    }

    // Save passes the edited copy n to izmenit, while delete uses only op.id. Both close the
    // dialog, bump versiya and call Izmeneniya.otmetit(); cancel changes nothing.
    redaktOperacii?.let { op ->
        OknoOperacii(op, false,
            { redaktOperacii = null },
            { n ->
                Baza.poluchit(kontekst).izmenit(n); redaktOperacii = null; versiya++
                Izmeneniya.otmetit()
            },
            {
                Baza.poluchit(kontekst).udalit(op.id); redaktOperacii = null; versiya++
                Izmeneniya.otmetit()
            },
        )
    }

    if (pokazatNovyiProekt) {
        // Gets this project's uid, and on finish it calls the parent's izmenilos instead of
        // bumping versiya.
        OknoNovogoProekta(p.uid) { pokazatNovyiProekt = false; izmenilos() }
    }

    if (pokazatNastroyki) {
        // Each pair is a nastroyki key and its label: projects with tip "smeny" get seven money
        // fields, and every other tip gets one.
        val polya = if (p.tip == "smeny") listOf(
            "arenda" to "Аренда в сутки, ₽",
            "komissiya" to "Комиссия за оплату аренды, ₽",
            "zalog_den" to "Залог в сутки, ₽",
            "zalog_max" to "Залог до, ₽",
            "cel_nedeli" to "Цель недели чистыми, ₽",
            "plat_summa" to "Платёж из банка за сутки, ₽ (например 2500)",
            "plat_zalog" to "…из него залог, ₽ (например 500)",
        ) else listOf("cena_stakana" to "Цена стакана (выручка), ₽")
        // These remember calls have no keys, but the dialog block leaves composition when closed,
        // so every opening reads fresh values from p.nastroyki.
        var platKto by remember { mutableStateOf(p.nastroyki.optString("plat_soderzhit")) }
        var sama by remember { mutableStateOf(p.nastroyki.optBoolean("arenda_sama", false)) }
        // Суммы хранятся в копейках, в полях — в рублях.
        val znach = remember {
            mutableStateMapOf<String, String>().apply {
                // Integer division drops kopecks: 250050 kopecks shows as "2500" and is saved back
                // as 250000. On save, an empty field is stored as 0, and text that does not parse
                // as a whole number keeps the stored value.
                for ((kod, _) in polya) put(kod, (p.chislo(kod, 0L) / 100).toString())
            }
        }
        var stop by remember { mutableStateOf(p.nastroyki.optBoolean("arenda_stop", false)) }
        // Edits live only in local state until confirm, so dismissing or tapping "Готово" discards
        // them. Confirm writes into p.nastroyki in place, persists it and calls izmenilos.
        AlertDialog(onDismissRequest = { pokazatNastroyki = false },
            confirmButton = {
                TextButton(onClick = {
                    for ((kod, _) in polya) {
                        // A missing map entry is treated like an empty field. For example, " 3000
                        // " trims to 3000 and is stored as 300000.
                        val t = znach[kod]?.trim().orEmpty()
                        (if (t.isEmpty()) 0L else t.toLongOrNull())?.let { p.nastroyki.put(kod, it * 100) }
                    }
                    p.nastroyki.put("plat_soderzhit", platKto)
                    p.nastroyki.put("arenda_sama", sama)
                    p.nastroyki.put("arenda_stop", stop)
                    Proekty.zapisatNastroyki(kontekst, p.uid, p.nastroyki)
                    pokazatNastroyki = false
                    izmenilos()
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton({ pokazatNastroyki = false }) { Text("Готово") } },
            title = { Text("Настройки: ${p.imya}") },
            text = {
                Column {
                    for ((kod, podpis) in polya) {
                        OutlinedTextField(znach[kod] ?: "", { znach[kod] = it },
                            label = { Text(podpis) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true)
                    }
                    if (p.tip == "smeny") {
                        OutlinedTextField(platKto, { platKto = it },
                            label = { Text("Текст списания в банке") },
                            singleLine = true)
                        Text("Списание этой суммы само станет арендой + залогом этого дня; начислять аренду вручную не нужно.",
                            color = OazisCveta.seryy, fontSize = 12.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(sama, { sama = it })
                            Text("Всё равно начислять аренду каждый день (нет списаний из банка)", fontSize = 13.sp)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(stop, { stop = it })
                            Text("Машину сдал — аренду больше не начислять", fontSize = 14.sp)
                        }
                    }
                }
            },
        )
    }
}
