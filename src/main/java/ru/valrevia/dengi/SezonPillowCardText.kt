package ru.valrevia.dengi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth

/** Текст карточки о подушке на низкий сезон: сколько откладывать в месяц до месяца k. */
private class SezonPillowCardText(
    private val k: YearMonth,
    private val nuzhno: Long,
    private val seg: YearMonth?,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // seg must be non-null whenever this card is composed, or !! throws. The per-month amount
        // is whatever Sezon.vMesyac returns for nuzhno between seg and k.
        Text(
            "🧣 Подушка на низкий сезон: по прошлому году с ${k.mesTekst()} минус " +
                "${Summa.tekst(nuzhno)}. Откладывайте ~${Summa.tekst(Sezon.vMesyac(nuzhno, seg!!, k))} в " +
                "месяц до ${k.mesTekst()} — заведите копилку «Зима».",
            modifier = Modifier.padding(12.dp),
            fontSize = 13.sp,
        )
    }
}
