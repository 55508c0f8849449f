/*
 * Shows the monthly expense from Sezon.rashodMes for the row's obyekt, with a placeholder for zero
 * or negative amounts, followed by an edit mark.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RashodTextLambda(c: Context, s: SezonStroka) {
    run {
        val r = Sezon.rashodMes(c, s.obyekt);
        Text("Расходы в месяц: ${if (r > 0) Summa.tekst(r) else "не заданы"} ✎", fontSize = 12.sp)
    }
}
