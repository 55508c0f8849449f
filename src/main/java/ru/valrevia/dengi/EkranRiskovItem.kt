/*
 * Draws the debts-and-risks header of a Compose screen from the caller's obligations, the caught
 * collection notices and the current date. Totals and the account-seizure check come from Riski,
 * Summa and Biznes; nothing is stored here. Both MutableState holders belong to the caller: the
 * plan chips write lavina and the add button writes okno.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun EkranRiskovItem(
    vse: List<Obyazatelstvo>,
    c: Context,
    sobytiya: List<Pair<LocalDate, String>>,
    seg: LocalDate?,
    lavina: MutableState<Boolean>,
    okno: MutableState<Obyazatelstvo?>,
) {
    run {
        Column {
            Text("⚠️ Долги и риски", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Всё хранится только в телефоне. Пени считаются по формулам закона — «примерно»; " +
                        "точную сумму даст кредитор или суд.",
                color = OazisCveta.seryy, fontSize = 12.sp
            )
            if (vse.isNotEmpty()) {
                val om = vse.sumOf { it.summa }
                // The principal is the plain sum of summa, and the accrued part sums
                // Riski.nabezhalo per item against seg. seg must be non-null whenever the list is
                // non-empty, or the !! throws.
                val nabezh = vse.sumOf { Riski.nabezhalo(it, seg!!) }
                // The accrued suffix is added only when its total is above zero; if every item
                // accrues 0, just the principal is shown.
                Text(
                    "Всего ${Summa.tekst(om)}" +
                            if (nabezh > 0) " + набежало ~${Summa.tekst(nabezh)}" else "",
                    fontWeight = FontWeight.SemiBold, fontSize = 18.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            // The warning card is composed only when Riski.riskArestaSchetaIp returns true for the
            // whole list and Biznes.vkl(c); otherwise nothing takes its place.
            val arest = Riski.riskArestaSchetaIp(vse, Biznes.vkl(c))
            if (arest) Card(
                colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) {
                Text(
                    "🚨 Арест счёта ИП 7-му, а при доходах — и СВОЕГО. Взносы и налог считайте из " +
                            "другого счёта. Проверьте состояние расчётов и сайт fssp.gov.ru.",
                    modifier = Modifier.padding(10.dp), fontSize = 13.sp
                )
            }
            // The heading and bullets appear only if at least one notice exists; each pair shows
            // as its formatted date, then its text, in list order.
            if (sobytiya.isNotEmpty()) {
                Text("Пойманные уведомления о взыскании", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                sobytiya.forEach { (d, t) ->
                    Text("• ${dataTekst(d)}: $t", fontSize = 13.sp)
                }
            }
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("План: ", fontWeight = FontWeight.SemiBold)
                // Both chips read the same boolean, so exactly one is selected at a time; clicking
                // the already selected chip rewrites the same value.
                FilterChip(
                    selected = lavina.value, onClick = { lavina.value = true },
                    label = { Text("🔥 Лавина") }
                )
                Spacer(Modifier.width(6.dp))
                FilterChip(
                    selected = !lavina.value, onClick = { lavina.value = false },
                    label = { Text("❄️ Снежный ком") }
                )
            }
            Text(
                "Сначала то, что может остановить жизнь и бизнес: налоги → ЖКХ → долги в суде и у " +
                        "приставов → остальное.",
                color = OazisCveta.seryy, fontSize = 12.sp
            )
            // Puts a new obligation into okno with id 0, empty text fields, zero amounts and the
            // preset strings "kredit_ip" and "prosrochka"; what that triggers is up to the caller.
            OutlinedButton(
                onClick = {
                    okno.value = Obyazatelstvo(
                        0L, "", "kredit_ip", 0L, 0.0, 0.0, null, 0L, "prosrochka", null, null, "", ""
                    )
                },
                modifier = Modifier.padding(vertical = 6.dp)
            ) { Text("➕ Добавить долг / кредит") }
        }
    }
}
