/*
 * Draws the body of one obligation card: a header with its plan number, type code, name and sum,
 * then a grey line with stage, accrued amount and yearly cost from Riski. Warnings appear only
 * when their conditions hold. A row of buttons opens the objection or enforcement templates by
 * passing shablonDelegate to the Shablon functions. The caller must pass a non-null date, because
 * the code unwraps it with !!.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Содержимое карточки одного обязательства на экране рисков.
@Composable
internal fun ColumnScope.EkranRiskovCardContent(
    nab: Long,
    obyazatelstvo: Obyazatelstvo,
    date: LocalDate?,
    plan: List<Obyazatelstvo>,
    context: Context,
    shablonDelegate: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Top) {
            // Takes the first two characters of the matching TIPY label, and an unknown type gives
            // an empty code.
            val tipKod = Riski.TIPY.firstOrNull { it.first == obyazatelstvo.tip }?.second?.take(2) ?: ""
            // The number is the obligation's position in plan plus one, found by equality, so an
            // obligation not in plan would show 0.
            Text(text = "${plan.indexOf(obyazatelstvo) + 1}. $tipKod ${obyazatelstvo.imya}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(text = Summa.tekst(obyazatelstvo.summa), fontWeight = FontWeight.Bold)
        }
        val stadiya = Riski.STADII.firstOrNull { it.first == obyazatelstvo.stadiya }?.second ?: ""
        // The accrued amount shows only when it is positive, so 0 adds nothing.
        val nabTxt = (if (nab > 0) " · набежало ~${Summa.tekst(nab)}" else "")
        // The rate is rounded to a whole percent, so 17.6 prints as 18.
        Text(text = "$stadiya$nabTxt · цена ~${"%.0f".format(Riski.cena(obyazatelstvo, date!!))} % годовых", color = OazisCveta.seryy, fontSize = 13.sp)
        // возражения показываем, только пока срок ещё не прошёл
        Riski.vozrazheniyaDo(obyazatelstvo)?.takeIf { !it.isBefore(date) }?.let {
            Text(text = "⚖️ Возражения на приказ — до ${dataTekst(it)}!", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Riski.davnostNeRanshe(obyazatelstvo)?.let {
            Text(text = "Давность по старым платежам — не раньше ${dataTekst(it)} (применяет суд только по заявлению; уточните у юриста)", color = OazisCveta.seryy, fontSize = 12.sp)
        }
        if (obyazatelstvo.tip == "kredit_ip") {
            Text(text = "Кредит ИП: закон о коллекторах и предел неустойки 20 % к нему не применяются — снизить неустойку может суд (ст. 333 ГК).", color = OazisCveta.seryy, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.Top) {
            // Either a prikaz stage or a recorded receipt date enables this button, so it can
            // appear next to the ФССП one.
            if (setOf("prikaz").contains(obyazatelstvo.stadiya) || obyazatelstvo.prikazPoluchen != null) {
                val pokazatPrikaz = remember(obyazatelstvo, context) { { ShablonVozrazhenie(obyazatelstvo, context, shablonDelegate) } }
                TextButton(onClick = pokazatPrikaz) {
                    Text("🏛 ПРИКАЗ")
                }
            }
            if (setOf("fssp", "reshenie", "nadpis").contains(obyazatelstvo.stadiya)) {
                // The key also includes date because the lambda captures it, and date!! runs only
                // on click.
                val pokazatFssp = remember(obyazatelstvo, context, date) { { ShablonSohranenie(obyazatelstvo, context, date!!, shablonDelegate) } }
                TextButton(onClick = pokazatFssp) {
                    Text("🏛📄 ФССП")
                }
            }
        }
    }
}
