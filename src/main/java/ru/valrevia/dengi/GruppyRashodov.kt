/*
 * Draws the month's expense breakdown. Categories are sorted from largest to smallest sum, and
 * each is a clickable row with a share bar. When a positive limit is set, the row also has a line
 * comparing spending with that limit. The caller owns which category is expanded: it passes the
 * name in raskrytaya and receives the new choice through naRaskrytie. The expanded category gets a
 * limit button right below its row.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Расходы месяца по категориям: доля каждой, лимит и сколько от него потрачено.
 * Нажатие раскрывает категорию — под ней кнопка лимита.
 */
@Composable
fun GruppyRashodov(
    itogi: Itogi.Itog,
    limity: Map<String, Long>,
    raskrytaya: String?,
    naRaskrytie: (String?) -> Unit,
    naLimit: (String) -> Unit
) {
    val poKat = itogi.rashodyPoKat.entries.sortedByDescending { it.value }
    if (poKat.isEmpty()) return
    // Guards the division in the progress bar. If every sum is 0 the total becomes 1 and each bar
    // is empty. With sums 300 and 100 the total is 400, giving bars of 0.75 and 0.25.
    val vsego = poKat.sumOf { it.value }.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        for ((kat, suma) in poKat) {
            StrokaKategoriiMesyaca(kat, suma, vsego, false, raskrytaya == kat, limity[kat]) {
                // Clicking the expanded category again sends null and collapses it. Clicking
                // another category moves the expansion there.
                naRaskrytie(if (raskrytaya == kat) null else kat)
            }
            if (raskrytaya == kat) LimitButtonItem(kat, limity, naLimit)
        }
    }
}

/** Строка категории: имя, сумма, доля от всех трат стороны; у расхода с лимитом — «из лимита». */
@Composable
fun StrokaKategoriiMesyaca(
    kat: String,
    suma: Long,
    vsego: Long,
    dohod: Boolean,
    raskryta: Boolean,
    limit: Long?,
    naNazhatie: () -> Unit
) {
    Column(Modifier.fillMaxWidth().clickable { naNazhatie() }.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (raskryta) "▾ " else "▸ ") + "${Kategorii.emoji(kat)} $kat",
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            // Expenses are passed negated and income as is; the colour also follows the side.
            Text(
                Summa.tekst(if (dohod) suma else -suma, true),
                color = if (dohod) OazisCveta.zelenyy else OazisCveta.tekst,
                fontWeight = FontWeight.Bold
            )
        }
        // This is the row's share of its side's total, clamped to 0..1, so 300 of 400 fills three
        // quarters of the bar.
        LinearProgressIndicator(
            progress = { (suma.toFloat() / vsego).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = if (dohod) OazisCveta.zelenyy else OazisCveta.zelenyyTemnyy,
            trackColor = OazisCveta.svetlyyFon
        )
        // A limit of zero or less counts as no limit. Income rows never show the limit line.
        if (!dohod && limit != null && limit > 0) {
            // Spending exactly equal to the limit is not counted as passed. With suma 1200 and
            // limit 1000 the line turns red and reports an excess of 200.
            val proshel = suma > limit
            Text(
                "${Summa.tekst(suma)} из лимита ${Summa.tekst(limit)}" +
                    if (proshel) " — лимит пройден на ${Summa.tekst(suma - limit)}" else "",
                color = if (proshel) Color(0xFFD32F2F) else OazisCveta.seryy,
                fontSize = 12.sp
            )
        }
    }
}
