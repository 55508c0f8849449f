/*
 * Renders the season summary block: one bar per month of combined profit, scaled to the largest
 * absolute month, then a winter-forecast card or a hint when Sezon.podushka has no result, then a
 * signal card from Sezon.vSredneSrok, then an editable mid-term rate. The caller supplies the
 * monthly totals and the current month, and seg must be non-null. The rate text lives in the
 * caller's MutableState, and only input that summaIzPolya can parse is also saved to
 * SharedPreferences.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import kotlin.ranges.coerceAtLeast

@Composable
internal fun EkranSezonaItemLambda(
    poMes: Map<YearMonth, Long>,
    seg: YearMonth?,
    vse: List<SezonStroka>,
    c: Context,
    stavka: MutableState<String>,
) {
    Column {
        // pik is the largest absolute monthly value, floored at 1 so the bar division below never
        // divides by zero. maxOf throws on an empty map, so poMes must hold at least one month.
        val pik = poMes.values.maxOf { kotlin.math.abs(it) }.coerceAtLeast(1)
        Text(
            "Прибыль всех квартир по месяцам",
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 10.dp)
        )
        poMes.forEach { (m, v) ->
            Row(
                Modifier.padding(vertical = 2.dp),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Text(mesTekst(m), fontSize = 12.sp, modifier = Modifier.width(56.dp))
                // The bar width is the fraction abs(v) * 0.55 / pik, so the largest month fills
                // 55% of the row. For example, with pik 20000 and v = -10000, the fraction is
                // 0.275 and the bar is red.
                Box(
                    Modifier.height(12.dp).fillMaxWidth(kotlin.math.abs(v) * 0.55f / pik)
                        .background(if (v >= 0) OazisCveta.zelenyy else Color(0xFFC62828))
                )
                Spacer(Modifier.width(6.dp))
                Text(Summa.tekst(v), fontSize = 12.sp)
            }
        }
        // The !! throws if seg is null. A null result from podushka selects the hint text below
        // instead of the card.
        val podushka = Sezon.podushka(poMes, seg!!)
        if (podushka != null) {
            // The pair's order here (mp, vJaryp) differs from the argument order
            // SezonPillowCardText takes (vJaryp, mp).
            val (mp, vJaryp) = podushka
            Card(
                colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) { SezonPillowCardText(vJaryp, mp, seg) }
        } else
            Text(
                "Прогноз зимы появится, когда будут месяцы прошлого года.",
                color = OazisCveta.seryy,
                fontSize = 12.sp
            )
        // Signals are computed against today's date, and the card is omitted entirely when the
        // list is empty.
        val listSrS = Sezon.vSredneSrok(vse, LocalDate.now())
        if (listSrS.isNotEmpty())
            Card(
                colors = CardDefaults.cardColors(containerColor = OazisCveta.rozovyy),
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) { SezonSignalCardText(listSrS) }
        Row(
            Modifier,
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // weight(1f) lets the label take the leftover width, so the 120dp field sits at the
            // row's end.
            Text(
                "Ставка среднесрока, ₽/мес:",
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            // remember(c) keeps one handler per Context. Every keystroke updates the state, but
            // only parseable text is written to the "dengi" preferences in private mode,
            // asynchronously through apply().
            OutlinedTextField(
                stavka.value,
                remember(c) {
                    { s: String ->
                        stavka.value = s
                        summaIzPolya(s)?.let { c.getSharedPreferences("dengi", 0).edit().putLong("srednesrok_stavka", it).apply() }
                        // Without this explicit Unit, the lambda would return the result of the
                        // let expression rather than Unit.
                        Unit
                    }
                },
                Modifier.width(120.dp), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        Text(
            "Последний месяц по квартирам",
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
