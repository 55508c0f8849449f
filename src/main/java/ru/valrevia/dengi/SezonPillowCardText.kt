/*
 * Builds the text for the low-season reserve card from the shortfall nuzhno, the month k it starts
 * in, and the current month seg.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth

/** Текст карточки о подушке на низкий сезон: сколько откладывать в месяц до месяца k. */
@Composable
internal fun SezonPillowCardText(
    k: YearMonth,
    nuzhno: Long,
    seg: YearMonth?,
) {
    run {
        // seg!! throws if seg is null, so callers must pass a month here even though the parameter
        // is nullable. The monthly amount comes from Sezon.vMesyac(nuzhno, seg, k).
        Text(
            "🧣 Подушка на низкий сезон: по прошлому году с ${mesTekst(k)} минус " +
                "${Summa.tekst(nuzhno)}. Откладывайте ~${Summa.tekst(Sezon.vMesyac(nuzhno, seg!!, k))} в " +
                "месяц до ${mesTekst(k)} — заведите копилку «Зима».",
            modifier = Modifier.padding(12.dp),
            fontSize = 13.sp,
        )
    }
}
