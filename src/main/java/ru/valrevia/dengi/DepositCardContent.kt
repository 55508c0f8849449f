/*
 * Renders one savings jar card: a header row with the emoji, the name and the saved amount, a
 * progress bar only when a goal is set, and an optional hint line. The bar's fraction comes from
 * DepositProgressFraction, remembered per kopilka. The hint is either a goal-reached message or a
 * monthly amount from Kopilki.vMesyac, with the deadline formatted by RU_DM.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun ColumnScope.DepositCardContent(kopilka: Kopilka, date: LocalDate?) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${kopilka.emoji}  ${kopilka.imya}",
                    modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
                // The goal is appended only when cel > 0, so a jar with cel 0 shows just its saved
                // sum.
                Text(
                    Summa.tekst(kopilka.nakopleno) + if (kopilka.cel > 0) " / ${Summa.tekst(kopilka.cel)}" else "",
                    fontWeight = FontWeight.Bold
                )
            }
            if (kopilka.cel > 0) {
                // The fraction is rebuilt only when kopilka changes. For example, 5000 saved of
                // 20000 gives 0.25, and 25000 saved is clamped to 1.
                val progress = remember(kopilka) { DepositProgressFraction(kopilka) }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    color = OazisCveta.zelenyy, trackColor = OazisCveta.svetlyyFon
                )
            }
            // Either a "goal reached" note or the monthly amount needed to meet the deadline
            val hint = when {
                // A goal of 0 never counts as reached, so it falls through to vMesyac. That branch
                // requires a non-null date and a non-null srok whenever vMesyac returns a value.
                kopilka.cel > 0 && kopilka.nakopleno >= kopilka.cel -> "🎉 Цель собрана!"
                else -> Kopilki.vMesyac(kopilka, date!!)?.let { m ->
                    "Чтобы успеть к ${kopilka.srok!!.format(RU_DM)} — откладывать ~${
                        Summa.tekst(
                            m
                        )
                    } в месяц"
                }
            }
            // A null hint, with no deadline amount, leaves the line out.
            if (hint != null) Text(hint, color = OazisCveta.seryy, fontSize = 13.sp)
        }
}
