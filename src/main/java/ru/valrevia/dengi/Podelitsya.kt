/*
 * Shows a share dialog that sends a plain-text message about the app through the system share
 * sheet. The ordinary download-link button is always present. The tester button appears only when
 * Testery.mozhno(c) is true. That button first asks Testery.kodPriglasheniya for a code pair and
 * puts it into the tester message. Both successful paths call otpravit and then close the dialog
 * through zakryt. A failed code request shows a toast instead and leaves the dialog open.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Поделиться приложением. Две кнопки:
 *   • тестовая версия — для тестировщиков: получаем код приглашения у сервера
 *     и прикладываем его к сообщению; если код не получен — показываем сообщение;
 *   • обычная версия — просто ссылка на скачивание.
 */
object Podelitsya {

    // Ссылки на скачивание обычной и тестовой версии.
    const val SSYLKA_OBYCHNAYA = "https://downloads.example/oazis/dengi/obychnaya/"
    const val SSYLKA_TEST      = "https://downloads.example/oazis/dengi/"

    fun tekstObychnoy(): String =
        "«Деньги» — учёт расходов голосом: траты из Сбера, Т-Банка и других банков " +
        "записываются сами, видно, сколько можно тратить сегодня до зарплаты. " +
        "Траты не уходят в облако. Скачать: $SSYLKA_OBYCHNAYA"

    /**
     * Both arguments are inserted verbatim. Okno passes the first element of the received pair as
     * kod and the second as doo.
     */
    fun tekstTestovoy(kod: String, doo: String): String =
        "Попробуй «Деньги» — учёт расходов с голосовым помощником (тестовая версия). " +
        "Скачать и как поставить: $SSYLKA_TEST\n" +
        "Код приглашения: $kod (действует до $doo). " +
        "Ведущий тестировщик увидит твоё имя и модель телефона; траты и сообщения " +
        "банков остаются в телефоне."

    private fun otpravit(c: Context, tekst: String) {
        // Subject and body travel as extras. The text/plain type lets any app that accepts plain
        // text appear in the chooser.
        val i = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Приложение «Деньги»")
            .putExtra(Intent.EXTRA_TEXT, tekst)
        // FLAG_ACTIVITY_NEW_TASK is required when c is not an Activity, because starting an
        // activity from such a context without it throws.
        c.startActivity(
            Intent.createChooser(i, "Поделиться приложением").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    @Composable
    fun Okno(c: Context, zakryt: () -> Unit) {
        // The flag survives recompositions while the dialog is shown. It resets to false when the
        // dialog leaves composition.
        var zagruzka by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = zakryt,
            confirmButton = { TextButton(onClick = zakryt) { Text("Закрыть") } },
            title = { Text("Поделиться приложением") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This condition is re-evaluated on every recomposition, so the tester button
                    // and its hint come and go together.
                    if (Testery.mozhno(c)) {
                        Button(
                            onClick = {
                                zagruzka = true
                                Testery.kodPriglasheniya(c) { kod ->
                                    zagruzka = false
                                    // A null result means no code was received. The flag is
                                    // already cleared, so the button is enabled again for a retry.
                                    if (kod == null) {
                                        Toast.makeText(c, "Нет связи с сервером — код не получен", Toast.LENGTH_LONG).show()
                                    } else {
                                        otpravit(c, tekstTestovoy(kod.first, kod.second))
                                        // The dialog closes only after the chooser has been
                                        // launched, never on failure.
                                        zakryt()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !zagruzka
                        ) { Text(if (zagruzka) "Получаю код…" else "🧪 Тестовую — по приглашению") }
                        Text(
                            "С кодом приглашения: человек привязан к вам как к ведущему, " +
                            "в «Тестировщиках» его можно заблокировать.",
                            fontSize = 12.sp, color = OazisCveta.seryy
                        )
                    }
                    // This path needs no server call and runs regardless of the tester check.
                    OutlinedButton(
                        onClick = { otpravit(c, tekstObychnoy()); zakryt() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Обычную — по ссылке") }
                    Text(
                        "Без функций тестировщика и самообновления.",
                        fontSize = 12.sp, color = OazisCveta.seryy
                    )
                }
            }
        )
    }
}
