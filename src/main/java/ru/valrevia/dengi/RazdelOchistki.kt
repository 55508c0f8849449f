/*
 * Shows a cleanup section with two deletion flows and a restore button, all driven by Compose
 * state held inside this function. Each flow has two steps on plain threads: a count is computed
 * in the background and posted to the main looper, where it sets the state that opens a
 * confirmation dialog. Confirming starts another thread that deletes through Ochistka and posts
 * back a result text. The "start over" flow first shows a mode chooser with one button per
 * Ochistka.Rezhim entry. After each deletion the code checks again for a saved copy, which decides
 * whether the restore button is shown.
 */
package ru.valrevia.dengi

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Раздел «Очистить и начать заново»: «Для себя» (удалить операции без имён людей и ИП/проектов),
 * «Начать заново» (выбор режима [Ochistka.Rezhim]) и «Вернуть как было» из сохранённой копии.
 * Вся работа с данными идёт в фоновом потоке, результат показывается на главном.
 */
@Composable
fun RazdelOchistki() {
    // The same context is captured by every background thread below.
    val c = LocalContext.current
    // Подсчёт для «Для себя»: сколько удалится и сколько останется.
    var okno by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // True while the mode chooser dialog is open.
    var vybor by remember { mutableStateOf(false) }
    // Holds the chosen mode together with its count; a non-null value opens the final confirmation
    // dialog.
    var oknoZanovo by remember { mutableStateOf<Pair<Ochistka.Rezhim, Ochistka.Schet>?>(null) }
    // An empty string means no result line is shown under the buttons.
    var itog by remember { mutableStateOf("") }
    // Computed once on first composition on the main thread; after that only the two deletion
    // flows update it.
    var est by remember { mutableStateOf(Ochistka.poslednyayaKopiya(c) != null) }

    // Передать обновление состояния из фонового потока на главный.
    fun naGlavnom(f: () -> Unit) = Handler(Looper.getMainLooper()).post { f() }

    Razdel("🧹", "Очистить и начать заново") {
        Text(
            "«Для себя» — оставить операции с именами людей и всё по ИП и проектам. «Начать заново» — удалить всё загруженное (на выбор: только операции, всё кроме настроек или совсем всё) и загрузить выписки с чистого листа. Только на этом телефоне: у семьи записи останутся. Перед удалением сохраняется копия — можно вернуть.",
            color = OazisCveta.seryy,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row {
            OutlinedButton(onClick = {
                Thread {
                    // The dialog opens only after this count arrives, so a slow count means a
                    // delay with no visible feedback.
                    val p = Ochistka.podschet(c)
                    naGlavnom { okno = p }
                }.start()
            }) { Text("Для себя") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { vybor = true }) { Text("Начать заново") }
        }
        if (est) {
            TextButton(onClick = {
                Thread {
                    // Any Throwable, including errors, becomes -1, so a failure is told apart from
                    // a real zero; a result of 0 shows "Вернула операций: 0".
                    val n = try {
                        Ochistka.vernut(c)
                    } catch (e: Throwable) {
                        -1
                    }
                    naGlavnom {
                        itog = if (n < 0) "Не получилось вернуть."
                        else "Вернула операций: $n (и настройки, если их сбрасывали)."
                    }
                }.start()
            }) { Text("Вернуть как было") }
        }
        if (itog.isNotEmpty()) {
            Text(itog, fontSize = 13.sp)
        }
    }

    // The first number is what will be deleted and the second is what will stay, as the dialog
    // text shows.
    okno?.let { (udal, ost) ->
        AlertDialog(
            onDismissRequest = { okno = null },
            confirmButton = {
                Button(onClick = {
                    okno = null
                    Thread {
                        // The text is built on the worker thread; an exception without a message
                        // gives "Не получилось: null".
                        val s = try {
                            "Удалено операций: ${Ochistka.ochistit(c)}. Копия сохранена."
                        } catch (e: Throwable) {
                            "Не получилось: ${e.message}"
                        }
                        naGlavnom {
                            itog = s
                            // Checked again so that the restore button appears once the deletion
                            // has saved a copy.
                            est = Ochistka.poslednyayaKopiya(c) != null
                        }
                    }.start()
                }) { Text("Удалить $udal") }
            },
            dismissButton = {
                TextButton(onClick = { okno = null }) { Text("Отмена") }
            },
            title = { Text("Для себя") },
            text = {
                Text(
                    "Удалится операций: $udal. Останется: $ost (с именами людей и по ИП/проектам).\n" +
                        "Сначала сохраню копию — «Вернуть как было» вернёт удалённое."
                )
            },
        )
    }

    if (vybor) {
        // The confirm slot is empty because each mode button is itself the choice.
        AlertDialog(
            onDismissRequest = { vybor = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { vybor = false }) { Text("Отмена") }
            },
            title = { Text("Начать заново") },
            text = {
                Column {
                    // Buttons follow the declaration order of the enum, each followed by its
                    // description.
                    for (r in Ochistka.Rezhim.entries) {
                        OutlinedButton(
                            onClick = {
                                vybor = false
                                Thread {
                                    // The chooser is already closed while this runs, so no dialog
                                    // is shown until the count is posted.
                                    val s = Ochistka.podschet(c, r)
                                    naGlavnom { oknoZanovo = r to s }
                                }.start()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(r.nazvanie) }
                        Text(
                            r.opisanie,
                            modifier = Modifier.padding(bottom = 8.dp),
                            color = OazisCveta.seryy,
                            fontSize = 12.sp,
                        )
                    }
                }
            },
        )
    }

    // The total of s is shown on the confirm button before anything is deleted.
    oknoZanovo?.let { (r, s) ->
        AlertDialog(
            onDismissRequest = { oknoZanovo = null },
            confirmButton = {
                Button(onClick = {
                    oknoZanovo = null
                    Thread {
                        // The number reported here comes from what nachatZanovo returns, not from
                        // the earlier estimate s, so the two can differ.
                        val t = try {
                            "Готово: удалено записей ${Ochistka.nachatZanovo(c, r).vsego}. Копия сохранена. Загрузите выписку заново: Ещё → «Выписка из банка»."
                        } catch (e: Throwable) {
                            "Не получилось: ${e.message}"
                        }
                        naGlavnom {
                            itog = t
                            est = Ochistka.poslednyayaKopiya(c) != null
                        }
                    }.start()
                }) { Text("Удалить ${s.vsego}") }
            },
            dismissButton = {
                TextButton(onClick = { oknoZanovo = null }) { Text("Отмена") }
            },
            title = { Text("${r.nazvanie}?") },
            text = {
                val sb = StringBuilder()
                sb.append("Удалится операций: ${s.operaciy} (из них скрытых ${s.skrytyh}, «Проверьте» ${s.proverte})")
                // Прочие таблицы, кроме самих операций, — только непустые.
                (s.tablicy - "operacii").filter { it.value > 0 }.takeIf { it.isNotEmpty() }?.let {
                    // Example: tables {operacii=10, A=3, B=0} leave only A after the filter, so ",
                    // других записей: 3" is added; if every other table is zero, nothing is added.
                    sb.append(", других записей: ${it.values.sum()}")
                }
                if (s.faylov > 0) sb.append(", файлов: ${s.faylov}")
                if (s.klyuchey > 0) sb.append(", настроек: ${s.klyuchey}")
                sb.append(".\n")
                if (s.chuzhihOstanetsya > 0) {
                    // Added only when some family records are outside the deletion.
                    sb.append("Записи семьи (${s.chuzhihOstanetsya}) останутся.\n")
                }
                sb.append("У жены (семья) ничего не удалится. Сначала сохраню копию — «Вернуть как было» вернёт всё удалённое.")
                if (r == Ochistka.Rezhim.VSYO) {
                    // Warning added only for the VSYO mode.
                    sb.append("\nТокены банков, пароль RealtyCalendar и код семьи придётся ввести заново.")
                }
                Text(sb.toString())
            },
        )
    }
}
