/*
 * Renders the host's panel as column content: a note, an optional no-connection line, one row per
 * tester from spisok, and a refresh button. The oshibka and spisok state holders come from the
 * caller. This class reads them and passes them to Testery.blokVedushchegoObnovit so the refresh
 * writes back into the same state. Banning takes two taps and unbanning takes one. Rows for a host
 * (vedushchiy) get no buttons.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// блок ведущего: список тестеров с кнопками блокировки и разблокировки
internal class BlokVedushchegoColumnContent(
    private val c: Context,
    private val oshibka: MutableState<Boolean>,
    private val spisok: MutableState<List<Testery.Tester>?>,
) {
    @Composable
    operator fun invoke(razdel: ColumnScope) {

        Text(
            "Видно только вам (ведущему). Заблокированному тестовая " +
                    "версия закрывается, сервер не принимает от него ничего.",
            fontSize = 12.sp, color = OazisCveta.seryy,
        )
        // The error line does not depend on spisok, so rows can still be listed below it.
        if (oshibka.value) {
            Text("Нет связи с сервером.",
                color = Color(0xFFC62828))
        }
        // A null spisok renders no rows, the same as an empty list; only the note, the optional
        // error and the refresh button appear.
        spisok.value?.forEach { test ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The blocked status is checked first, so a blocked host would show ⛔ rather
                    // than ⭐.
                    val znachok = if (test.status == "zablokirovan") "⛔ "
                    else if (test.vedushchiy) "⭐ " else ""
                    Text(
                        znachok + test.imya.ifBlank { "без имени" },
                        fontWeight = FontWeight.SemiBold,
                        color = if (test.status == "zablokirovan")
                            OazisCveta.seryy else OazisCveta.tekst,
                    )
                    // Null and blank parts are dropped before joining. For example, model "Pixel"
                    // with a blank version gives "Pixel · <kogda text> · пригласил: X". The
                    // inviter part is never blank, so it always shows, even when priglasil is
                    // empty.
                    Text(
                        listOf(test.model,
                            test.versiya.takeIf { it.isNotBlank() }?.let { "v$it" },
                            Testery.kogda(test.byl),
                            "пригласил: ${test.priglasil}",
                        ).filterNotNull().filter { it.isNotBlank() }
                            .joinToString(" · "),
                        fontSize = 12.sp, color = OazisCveta.seryy,
                    )
                }
                // у ведущего кнопок блокировки нет
                if (!test.vedushchiy) {
                    // первое нажатие «Забанить» только просит подтверждения
                    val podtverzhdaem = remember(test.id, test.status) { mutableStateOf(false) }
                    // podtverzhdaem is keyed on id and status, so a status change after a reload
                    // resets any pending confirmation to false.
                    if (test.status == "zablokirovan") {
                        OutlinedButton({ // помилование без вопросов
                            // Passing false lifts the block; the trailing lambda hands the same
                            // state holders to the refresh.
                            Testery.blok(c, test.id, false) {
                                Testery.blokVedushchegoObnovit(c,spisok,oshibka)
                            }
                        }
                        ) { Text("Пустить на тест") }
                    } else if (!podtverzhdaem.value) {
                        // The first tap only flips local state and sends nothing to the server.
                        TextButton({ podtverzhdaem.value = true })
                        { Text("Забанить") }
                    } else Button({
                        // Passing true sets the block; the confirmation stays true until a new
                        // status rekeys the remembered state.
                        Testery.blok(c, test.id, true) {
                            Testery.blokVedushchegoObnovit(c,spisok,oshibka)
                        }
                    }, colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFC62828),
                    )
                    ) { Text("Точно забанить", color = OazisCveta.tekst) }
                }
            }
        }
        // The refresh object is remembered by c alone, so it keeps the spisok and oshibka it was
        // built with for as long as c is unchanged.
        TextButton(remember(c) { BlokVedushchegoObnovitRef(c, spisok, oshibka) })
        { Text("Обновить список") }
    }
}
