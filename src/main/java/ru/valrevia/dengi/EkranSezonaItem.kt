/*
 * Renders one card for the season row at `index`, combining the row's figures with the rate the
 * user typed into `stavkaDelegate`. It shows the object name, its profit (green or red), and the
 * load, nightly price and bookings, plus the break-even load when `Sezon.bezubytochnaya` returns
 * one. A text button opens the expense window through `rashodOknoDelegate`. A mid-term estimate
 * line is added only when it is worth showing. `index` must lie within `items`.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Карточка одной строки сезона в ленивом списке. */
@Composable
fun EkranSezonaItem(
    items: List<SezonStroka>,
    stavkaDelegate: androidx.compose.runtime.MutableState<String>,
    rashodOknoDelegate: androidx.compose.runtime.MutableState<String?>,
    context: Context,
    index: Int,
) {
    run {
        val s = items[index]
        // A null result drops the break-even fragment from the load line.
        val bez = Sezon.bezubytochnaya(s)
        // An empty or unparsable rate field yields null, which counts as 0, so the estimate
        // becomes minus 70 % of expenses.
        val st = summaIzPolya(stavkaDelegate.value)
        // Среднесрочная оценка: ставка минус 70 % расходов.
        val srednesrok = (st ?: 0L) - s.rashod * 7 / 10
        Card(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
        ) {
            Column(Modifier.padding(12.dp)) {
                Row {
                    Text(s.obyekt, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Zero profit counts as non-negative and is shown green.
                    Text(
                        Summa.tekst(s.pribyl), fontWeight = FontWeight.Bold,
                        color = if (s.pribyl >= 0) OazisCveta.zelenyy else Color(0xFFC62828),
                    )
                }
                // Percentages are rounded to whole numbers with the default locale.
                Text(
                    "Загрузка ${"%.0f".format(s.zagruzka)} %" +
                            (bez?.let { " · в ноль при ~${"%.0f".format(it)} %" } ?: "") +
                            " · ночь ${Summa.tekst(s.adr)} · броней ${s.broney}",
                    color = OazisCveta.seryy, fontSize = 13.sp,
                )
                // `remember(s)` keeps one click lambda per row object, recreating it only when `s`
                // changes.
                TextButton(
                    contentPadding = PaddingValues(0.dp),
                    onClick = remember(s) { OpenRashodLambda(s, rashodOknoDelegate) },
                ) {
                    RashodTextLambda(context, s)
                }
                // Example: rate 100000 and expenses 50000 give 100000 - 35000 = 65000; with profit
                // 60000 the line reads "5 000 better". Integer division truncates the 70 % share.
                if (s.pribyl < 0 || srednesrok > s.pribyl)
                    Text(
                        "Среднесрок по вашей ставке: ~${Summa.tekst(srednesrok)} в месяц" +
                                (if (srednesrok > s.pribyl) " — на ${Summa.tekst(srednesrok - s.pribyl)} лучше"
                                else " — хуже") +
                                " (расходы без уборок ≈ 70 %; оценка)",
                        fontSize = 12.sp,
                    )
            }
        }
    }
}
