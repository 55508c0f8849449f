/*
 * Builds the season screen: a formatter for short Russian month labels and a composable that loads
 * all season rows with their expenses, then lists a header block, a per-month summary and the rows
 * of the latest month. An integer state counter is the refresh signal. The header block and the
 * expense dialog's confirm button bump it, which re-runs the row load. Choosing a document in the
 * system picker starts VypiskaActivity on it. Stored expenses and the mid-term rate are read as
 * hundredths and shown divided by 100.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * The year is cut to two digits without padding: March 2024 gives the month name followed by "
 * 24", and 2005 would give " 5".
 */
internal fun mesTekst(m: YearMonth) =
    m.month.getDisplayName(TextStyle.SHORT_STANDALONE, Locale("ru")) + " " + (m.year % 100)

/**
 * Экран сезона: сводка по месяцам и строки последнего месяца.
 * Клик по строке — вписать расходы своими цифрами.
 */
@Composable
fun EkranSezona(sezonId: Int) {
    val context = LocalContext.current
    // Its value is used only as a remember key for stroki, so incrementing it is what forces a
    // reload.
    val obnovit = remember { mutableIntStateOf(0) }
    // Rows reload when sezonId changes or obnovit is bumped by the apartments block or a saved
    // expense.
    val stroki = remember(sezonId, obnovit.intValue) {
        Sezon.sRashodami(context, Sezon.vse(context))
    }
    // Name of the object whose expense dialog is open; null means no dialog is shown.
    val izmenyaem = remember { mutableStateOf<String?>(null) }
    // The picker callback gets a null uri when nothing is chosen, and then no activity is started.
    val vybratVypisku = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            // The read-permission flag passes access to the picked URI on to VypiskaActivity.
            context.startActivity(
                android.content.Intent(context, VypiskaActivity::class.java)
                    .setData(it)
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }
    // Recomputed only when the stroki list changes, that is, after a reload.
    val poMesyacam = remember(stroki) { Sezon.poMesyacam(stroki) }
    // Not remembered, so it is read again on every recomposition and follows the clock.
    val sejchas = YearMonth.now()
    // ставка среднесрока — редактируемая, по умолчанию 25 000
    val srednesrok = remember {
        // The value is stored as a Long in hundredths and shown whole: 2_500_000 becomes "25000",
        // and integer division drops any remainder under 100. It has no remember keys, so it is
        // read from preferences once, when the screen enters composition.
        mutableStateOf(
            (context.getSharedPreferences("dengi", Context.MODE_PRIVATE)
                .getLong("srednesrok_stavka", 2_500_000L) / 100).toString()
        )
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // шапка: блок квартир, загрузка отчёта и подсказка по форматам
        item { SezonEkranContent(vybratVypisku, obnovit) }

        // With no rows only the header is shown. This also keeps maxOf below from running on
        // an empty list, which would throw.
        if (stroki.isEmpty()) return@LazyColumn

        // прибыль по месяцам, подушка, среднесрок и ставка среднесрока
        item { EkranSezonaItemLambda(poMesyacam, sejchas, stroki, context, srednesrok) }

        // строки последнего месяца
        val poslednijMes = stroki.maxOf { it.mesyac }
        // Keeps only the rows whose mesyac equals the maximum, ordered by obyekt.
        val posledniye = stroki.filter { it.mesyac == poslednijMes }
            .sortedBy { it.obyekt }
        items(posledniye.size, key = ItemKeyFn({ it.obyekt }, posledniye), contentType = ItemTypeFn({ null }, posledniye)) { i ->
            EkranSezonaItem(posledniye, srednesrok, izmenyaem, context, i)
        }

        // отступ снизу
        item { Spacer(Modifier.height(24.dp)) }
    }

    // диалог ввода расходов объекта в месяц
    izmenyaem.value?.let { obj ->
        var znachenie by remember {
            // The field starts empty when no expense is stored or the stored value is not
            // positive; otherwise 4_550_000 shows as "45500". The state is created when the dialog
            // enters composition and is discarded when it closes, so each opening reads the stored
            // value again.
            val c = Sezon.rashodMes(context, obj); mutableStateOf(
            if (c == null || c <= 0) "" else (c / 100).toString()
        )
        }
        // Confirm writes the value before it closes the dialog and bumps obnovit, so the reload
        // sees the new value. If summaIzPolya returns null, 0 is saved. Dismissing the dialog or
        // pressing Cancel closes it without writing.
        AlertDialog(
            onDismissRequest = { izmenyaem.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val c = summaIzPolya(znachenie)
                    Sezon.zapisatRashod(context, obj, c ?: 0L)
                    izmenyaem.value = null; obnovit.intValue++
                }) { Text("ОК") }
            },
            dismissButton = {
                TextButton(onClick = { izmenyaem.value = null }) { Text("Отмена") }
            },
            title = { Text("$obj: расходы в месяц") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Аренда собственнику + ЖКХ + интернет + уборки (примерно). " +
                                "Нужно для броней RealtyCalendar — в них расходов нет.",
                        fontSize = 13.sp
                    )
                    // The numeric keyboard only hints at the input type; parsing happens on
                    // confirm through summaIzPolya.
                    OutlinedTextField(
                        value = znachenie, onValueChange = { znachenie = it },
                        label = { Text("Расходы, ₽/мес") },
                        singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Number
                        )
                    )
                }
            }
        )
    }
}
