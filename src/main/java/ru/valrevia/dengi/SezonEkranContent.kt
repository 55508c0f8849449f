/*
 * Draws the season screen header as one vertical column: a title, the apartments block, a button
 * that starts the system file picker, and a hint about accepted report formats. The caller owns
 * both inputs. It decides what happens with the chosen Uri, and it receives changes from the
 * apartments block through the shared izm counter.
 */
package ru.valrevia.dengi

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Шапка экрана сезона: заголовок, блок квартир, кнопка загрузки отчёта и подсказка по форматам. */
@Composable
internal fun SezonEkranContent(
    zagruzit: ManagedActivityResultLauncher<Array<String>, Uri?>,
    izm: MutableIntState,
) {
    Column {
        Text("🏠 Сезон и квартиры", fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // Each callback from BlokRealty increments izm, and this state write recomposes whatever
        // reads izm.intValue.
        BlokRealty { izm.intValue++ }

        // The array is the MIME filter passed to the launcher. It covers plain text, CSV, and old
        // and new Excel formats. It also includes octet-stream, so files labelled with a generic
        // type can still be picked.
        Button(
            onClick = {
                zagruzit.launch(
                    arrayOf(
                        "text/*",
                        "application/csv",
                        "application/vnd.ms-excel",
                        "application/octet-stream",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    ),
                )
            },
            modifier = Modifier.padding(vertical = 6.dp),
        ) { Text("Загрузить экспорт отчёта нашей PMS (CSV)") }
        // The hint names the two supported report sources and notes that a file can also arrive by
        // sharing it to the app.
        Text(
            "Подходит:\n" +
                "• отчёт нашей PMS: «Отчёты» → период один месяц → «Выгрузить» (CSV) — выручка, расходы, прибыль, загрузка;\n" +
                "• брони RealtyCalendar (Excel, за любой период) — выручка, ночи, загрузка по месяцам; расходы квартиры в месяц впишите ниже.\n" +
                "Можно и так: открыть файл в «Загрузках» → «Поделиться» → «Деньги». Чем больше месяцев, тем точнее прогноз зимы.",
            color = OazisCveta.seryy,
            fontSize = 13.sp,
        )
    }
}
