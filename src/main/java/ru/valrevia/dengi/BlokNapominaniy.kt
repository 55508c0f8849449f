/*
 * Shows a project's reminders and lets the user delete them or add a new one through a dialog. The
 * list is read from Napominaniya by the project's uid and is read again whenever the versiya
 * counter changes. Both the delete handler and the save handler bump that counter only after their
 * write, so the fresh read already sees the change. The dialog gathers text, a repeat template
 * key, a number and a time, then stores them as one Napominanie.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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

/**
 * FlowRow needs this opt-in; it wraps the four template chips onto new lines when the dialog is
 * narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BlokNapominaniy(p: Proekt) {
    val ctx = LocalContext.current
    var versiya by remember { mutableIntStateOf(0) }   // счётчик перерисовки списка
    // Keyed on versiya, so the list is re-read only after a change, not on every recomposition;
    // for example, a delete moves versiya from 0 to 1 and forces one new read.
    val spis = remember(versiya) { Napominaniya.vse(ctx, p.uid) }
    var pokazatForma by remember { mutableStateOf(false) }

    Text(
        "⏰ Напоминания",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp)
    )
    // With no reminders nothing is drawn here, and only the heading and the add button remain.
    spis.forEach { nap ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                nap.tekst + " · " + Napominaniya.opisanie(nap),
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            KnopkaUdalit("✕", "напоминание «${nap.tekst}»", OazisCveta.seryy) {
                Napominaniya.udalit(ctx, nap.id)
                // Bumped after udalit returns, so the list read by remember(versiya) no longer
                // holds the removed item.
                versiya++
            }
        }
    }

    OutlinedButton(onClick = { pokazatForma = true }) { Text("⏰ Добавить напоминание") }

    // These remembered values live only while this branch is composed, so closing the dialog drops
    // them and each opening starts from the defaults again.
    if (pokazatForma) {
        // текст по умолчанию подставляем по типу проекта
        val tekstPoUmolchaniyu = when (p.tip) {
            "avtomaty" -> "Собрать деньги с точки"
            "smeny" -> "Оплатить аренду авто"
            "kvartira" -> "Оплатить аренду собственнику"
            else -> ""
        }
        // For any other project type the text starts empty, and saving stays blocked until
        // something is typed.
        var tekst by remember { mutableStateOf(tekstPoUmolchaniyu) }
        var shablon by remember { mutableStateOf("den") }
        // One field serves all templates, so a value carries over when the template changes:
        // picking «ср» sets "3", and switching to «Каждый месяц» then shows 3.
        var kolvo by remember { mutableStateOf("1") }        // день недели / «раз в N дней» / число месяца
        var vremya by remember { mutableStateOf("09:00") }

        AlertDialog(
            onDismissRequest = { pokazatForma = false },
            title = { Text("Напоминание · ${p.imya}") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    OutlinedTextField(
                        value = tekst, onValueChange = { tekst = it },
                        label = { Text("Что напомнить") },
                        singleLine = true
                    )

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The first value of each pair is the key stored in the reminder, and the
                        // second is the chip label.
                        for ((e, n) in listOf(
                            "den" to "Разовое",
                            "nedelya" to "Каждую неделю",
                            "mesyac" to "Каждый месяц",
                            "n_dney" to "Раз в N дней"
                        )) {
                            // The chips act as a single choice because selection is just equality
                            // with shablon.
                            FilterChip(
                                selected = shablon == e,
                                onClick = { shablon = e },
                                label = { Text(n) }
                            )
                        }
                    }

                    // дополнительный ввод по типу шаблона
                    when (shablon) {
                        "nedelya" -> Row {
                            // день недели хранится как номер: пн = 1 … вс = 7
                            listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс").forEachIndexed { i, d ->
                                FilterChip(
                                    selected = kolvo == (i + 1).toString(),
                                    onClick = { kolvo = (i + 1).toString() },
                                    label = { Text(d) }
                                )
                            }
                        }
                        "n_dney" -> OutlinedTextField(
                            value = kolvo,
                            onValueChange = { kolvo = it },
                            label = { Text("Раз в сколько дней") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        "mesyac" -> OutlinedTextField(
                            value = kolvo,
                            onValueChange = { kolvo = it },
                            label = { Text("Какое число месяца") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }

                    OutlinedTextField(
                        value = vremya,
                        onValueChange = { vremya = it },
                        label = { Text("Во сколько (ЧЧ:ММ)") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (tekst.isNotBlank()) {
                        // Input that is not a number falls back to 1, so "" or "abc" is stored as
                        // 1. The text is trimmed, but the time is stored exactly as typed. The
                        // «Разовое» template has no extra input, so its number stays at the
                        // default "1" unless an earlier template changed it.
                        Napominaniya.dobavit(ctx, Napominanie(0, p.uid, tekst.trim(), shablon, kolvo.toIntOrNull() ?: 1, vremya, 0))
                        // Closing comes before the bump, so the list is re-read without the form.
                        // When the text is blank, neither step runs and the dialog stays open.
                        pokazatForma = false
                        versiya++
                    }
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { pokazatForma = false }) { Text("Отмена") } }
        )
    }
}
