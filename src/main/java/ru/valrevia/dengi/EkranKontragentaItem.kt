/*
 * Renders one Kontragent as a Compose column with a back link, its name, its slova joined by
 * commas, edit and delete actions, the attached reports, an attach button and the total of
 * postupleniya. The screen owns no state of its own: edit only sets pravitState to true, and
 * removing a report bumps izmState, so the caller reacts through those holders. Deleting the
 * kontragent calls Kontragenty.udalit with its uid and then onBack. The attach button hands
 * picking to the launcher passed in from the caller.
 */
package ru.valrevia.dengi

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun EkranKontragentaItem(
    onBack: () -> Unit,
    kontragent: Kontragent,
    otchety: List<OtchetKontragenta>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    postupleniya: List<Operaciya>,
    context: Context,
    pravitState: androidx.compose.runtime.MutableState<Boolean>,
    izmState: androidx.compose.runtime.MutableIntState
) {

    androidx.compose.foundation.layout.Column {
        androidx.compose.material3.TextButton(onClick = { onBack() }, content = { androidx.compose.material3.Text("‹ Контрагенты") })
        androidx.compose.material3.Text(
            text = kontragent.imya,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        androidx.compose.material3.Text(
            text = "Узнаю по словам: " + kontragent.slova.joinToString(", "),
            color = OazisCveta.seryy,
            fontSize = 12.sp
        )
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.Top
        ) {
            // This button never opens an editor itself; it only sets the caller's flag.
            androidx.compose.material3.TextButton(onClick = { pravitState.value = true }, content = { androidx.compose.material3.Text("✏️ Изменить") })
            // onDa runs the removal by uid before onBack, so the removal is requested before the
            // screen is left.
            KnopkaUdalit(
                tekst = "Удалить",
                chto = "контрагента «" + kontragent.imya + "»",
                cvet = Color(0xFFD32F2F),
                poyasnenie = "Поступления останутся — просто без контрагента.",
                onDa = {
                    Kontragenty.udalit(context, kontragent.uid)
                    onBack()
                }
            )
        }
        androidx.compose.material3.Text(
            text = "📎 Отчёты",
            modifier = Modifier.padding(top = 10.dp),
            fontWeight = FontWeight.Bold
        )
        // Each OtchetKontragenta gets its own row, and an empty list shows only the heading.
        for (otchet in otchety) {
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // weight(1f) gives the name all width left in the row, so the ✕ button stays at
                // the end; tapping the name passes the report to Kontragenty.otkryt.
                androidx.compose.material3.Text(
                    text = "📄 " + otchet.imya,
                    modifier = Modifier
                        .weight(1f)
                        .clickable { Kontragenty.otkryt(context, otchet) },
                    fontSize = 14.sp
                )
                // Incrementing izmState after the removal lets whoever reads that counter notice
                // the change, because otchety is a plain list handed in.
                androidx.compose.material3.TextButton(onClick = {
                    Kontragenty.udalitOtchet(context, otchet)
                    izmState.intValue++
                }, content = { androidx.compose.material3.Text("✕") })
            }
        }
        androidx.compose.material3.OutlinedButton(onClick = { launcher.launch(arrayOf("*/*")) }, content = { androidx.compose.material3.Text("📎 Прикрепить отчёт") })
        // The sum is worked out again on each recomposition and starts at 0, so an empty list
        // shows 0; summa values 1500 and 2500 give 4000 for Summa.tekst.
        var summaPostupleniy: Long = 0
        for (op in postupleniya) summaPostupleniy += op.summa
        androidx.compose.material3.Text(
            text = "Поступления за год: " + Summa.tekst(summaPostupleniy),
            modifier = Modifier.padding(top = 14.dp),
            fontWeight = FontWeight.Bold
        )
    }

}
