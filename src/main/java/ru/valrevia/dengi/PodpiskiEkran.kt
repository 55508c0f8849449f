/*
 * Shows the user's subscriptions split into active ones (no cancellation date) and cancelled ones,
 * with an estimated monthly total, a details dialog per active subscription and a dialog for
 * adding one by hand. On first entry a background thread asks Podpiski to refresh itself, then
 * calls Izmeneniya.otmetit(). The list is read once and cached against two keys: the obnovlenie
 * argument from the caller and the local counter izm. Every action here that changes stored data
 * then bumps izm, so the next recomposition reads the list again. The nullable podrobno and the
 * novaya flag decide which dialog, if any, is shown.
 */
package ru.valrevia.dengi

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Подписки — действующие и отменённые. По тапу — подробности.
 */
@Composable
fun EkranPodpiski(obnovlenie: Int) {
    val context = LocalContext.current
    // Local revision counter. It serves only as a remember key at the vse line, so each increment
    // forces Podpiski.vse to be called again.
    var izm by remember { mutableIntStateOf(0) }
    // With the key Unit, this runs once each time the screen enters composition. The refresh runs
    // on a plain Thread, so it does not block the UI, and it does not touch izm. The list is
    // re-read only when the caller passes a new obnovlenie or a local action bumps izm.
    LaunchedEffect(Unit) {
        Thread {
            Podpiski.obnovit(context)
            Izmeneniya.otmetit()
        }.start()
    }
    val vse = remember(obnovlenie, izm) { Podpiski.vse(context) }
    // The two filters split vse exactly: a subscription is active precisely when otmenena is null.
    // Both filters run again on every recomposition.
    val aktivnye = vse.filter { it.otmenena == null }
    val otmenennye = vse.filter { it.otmenena != null }
    var novaya by remember { mutableStateOf(false) }
    var podrobno by remember { mutableStateOf<PodpiskaServisa?>(null) }

    val date = LocalDate.now()

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item {
            // Adds Podpiski.vMesyac over the active subscriptions only. With no active ones, sumOf
            // yields 0.
            Text(
                "В месяц ≈ " + Summa.tekst(aktivnye.sumOf { Podpiski.vMesyac(it) }),
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (aktivnye.isEmpty()) {
            item { Text("") }
        }
        // All items share one LazyColumn, which needs unique keys. Active rows use the raw id and
        // cancelled rows use "o" + id, so the two groups never clash.
        items(aktivnye, key = { it.id }) { p ->
            Column(
                Modifier.fillMaxWidth().clickable { podrobno = p }.padding(vertical = 8.dp),
            ) {
                Text(p.imya, fontWeight = FontWeight.SemiBold)
                Text(Summa.tekst(p.summa), fontSize = 14.sp)
                p.posledneye?.let {
                    // Counts whole days from the last charge to today. A charge three days back
                    // gives 3, and a date after today gives a negative number.
                    Text(
                        "Дней с последнего списания: " + ChronoUnit.DAYS.between(it, date),
                        color = OazisCveta.seryy,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        item {
            Button(onClick = { novaya = true }) { Text("Добавить подписку") }
        }
        item { Text("") }
        if (otmenennye.isNotEmpty()) {
            item { Text("") }
            // Отменённые подписки можно убрать из списка.
            items(otmenennye, key = { "o" + it.id }) { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text(p.imya, Modifier.weight(1f))
                    // Each write is followed by izm++, so the row moves or disappears on the next
                    // read.
                    TextButton(
                        onClick = {
                            Podpiski.vernut(context, p)
                            izm++
                        },
                    ) { Text("Вернуть") }
                    TextButton(
                        onClick = {
                            Podpiski.skryt(context, p)
                            izm++
                        },
                    ) { Text("Убрать") }
                }
            }
        }
        item { Text("") }
    }

    // Подробности подписки.
    podrobno?.let { p ->
        AlertDialog(
            onDismissRequest = { podrobno = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        Podpiski.otmenil(context, p)
                        podrobno = null
                        izm++
                    },
                ) { Text("") }
            },
            dismissButton = {
                Row {
                    // The trailing lambda hides the subscription, closes the details dialog and
                    // bumps izm, in the same order as the confirm button does.
                    KnopkaUdalit(
                        "Не подписка",
                        "«" + p.imya + "»",
                        poyasnenie = "Уберу из подписок и не буду о ней напоминать.",
                    ) {
                        Podpiski.skryt(context, p)
                        podrobno = null
                        izm++
                    }
                    TextButton(onClick = { podrobno = null }) { Text("") }
                }
            },
            title = { Text(p.imya) },
            text = {
                Column {
                    // The yearly figure is the monthly estimate times 12. If vMesyac returns 500,
                    // the dialog shows 6000.
                    Text(
                        Summa.tekst(p.summa) + " · в год ≈ " +
                                Summa.tekst(Podpiski.vMesyac(p) * 12),
                        fontWeight = FontWeight.SemiBold,
                    )
                    p.posledneye?.let {
                        Text("Последнее списание: ${podpisDnya(it)}", fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Где отменить:", fontWeight = FontWeight.SemiBold)
                    Text(Podpiski.gdeOtmenit(p), fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Нажмите «Отменил», когда отключите, — если после этого " +
                                "спишут, я предупрежу (с 01.03.2026 так нельзя по закону).",
                        color = OazisCveta.seryy,
                        fontSize = 12.sp,
                    )
                }
            },
        )
    }

    // Ручное добавление подписки.
    if (novaya) {
        // gotovo only bumps izm. The dialog closes through zakryt, which clears novaya.
        OknoNovoyPodpiski(
            zakryt = { novaya = false },
            gotovo = { izm++ },
        )
    }
}

/** Окно ручного добавления подписки. */
@Composable
private fun OknoNovoyPodpiski(zakryt: () -> Unit, gotovo: () -> Unit) {
    val context = LocalContext.current
    var imya by remember { mutableStateOf("") }
    var summa by remember { mutableStateOf("") }
    // Billing period in days. The default of 30 matches the "Месяц" chip, so that chip starts out
    // selected.
    var period by remember { mutableIntStateOf(30) }
    var sled by remember { mutableStateOf(LocalDate.now().plusMonths(1)) }
    // Parsed again from the text on each recomposition. A null value means the input is not a
    // usable amount, and it keeps the confirm button disabled.
    val kop = summaIzPolya(summa)
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = {
            TextButton(
                onClick = {
                    if (kop != null && imya.isNotBlank()) {
                        // The name is trimmed before saving. gotovo runs before zakryt, so izm is
                        // bumped before the dialog leaves composition.
                        Podpiski.dobavitRukami(context, imya.trim(), kop, period, sled)
                        gotovo(); zakryt()
                    }
                },
                enabled = kop != null && imya.isNotBlank(),
            ) { Text("") }
        },
        dismissButton = { TextButton(onClick = zakryt) { Text("") } },
        title = { Text("") },
        text = {
            Column {
                OutlinedTextField(imya, { imya = it },
                    label = { Text("") }, singleLine = true)
                OutlinedTextField(summa, { summa = it },
                    label = { Text("") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                Row {
                    // The chip whose day count equals period is shown as selected. A tap on a chip
                    // simply replaces period.
                    for ((dni, nazv) in listOf(7 to "Неделя", 30 to "Месяц", 365 to "Год")) {
                        FilterChip(selected = period == dni, onClick = { period = dni },
                            label = { Text(nazv) })
                        Spacer(Modifier.width(6.dp))
                    }
                }
                // DatePickerDialog counts months from zero and LocalDate counts from one, hence
                // monthValue - 1 going in and m + 1 coming back. Picking March gives m = 2, which
                // becomes month 3.
                OutlinedButton(onClick = {
                    DatePickerDialog(context,
                        { _, y, m, d -> sled = LocalDate.of(y, m + 1, d) },
                        sled.year, sled.monthValue - 1, sled.dayOfMonth).show()
                }) { Text(podpisDnya(sled)) }
            }
        },
    )
}
