/*
 * Renders the main header card: the daily spending allowance from a Raschet, or a prompt to enter
 * data when no allowance can be computed. The card's mood comes from the traffic-light status.
 * Below the number it shows the remaining balance, a spent-versus-plan bar, a forecast to the end
 * of the period, and a button that opens the calculation dialog. One remembered flag links that
 * button to the dialog drawn after the card.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Russian locale, so the period start date prints with a Russian month name through the pattern "d
 * MMMM".
 */
private val RU = Locale("ru")

// ── Большое число с понятным пояснением ────────────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlavnoeChislo(r: Raschet) {
    // remember keeps this flag across recompositions. The button sets it to true, and the dialog's
    // close callback resets it to false.
    val ponyatno = remember { mutableStateOf(false) }
    // The when over Svetofor is exhaustive, so adding a new status fails to compile until it gets
    // a mood here.
    Shapka(
        when (r.svetofor) {
            Svetofor.ZELENYY -> Nastroenie.HOROSHO
            Svetofor.ZHELTYY -> Nastroenie.OSTOROZHNO
            Svetofor.KRASNYY -> Nastroenie.PLOHO
            Svetofor.NET_DANNYKH -> Nastroenie.NEYASNO
        }
    ) {
        val m = r.mozhno
        // A null allowance means nothing can be computed yet, so the card shows a prompt instead
        // of a number.
        if (m == null) {
            Text(
                "Сколько можно тратить в день?", color = Belyy,
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Отметьте счета и остатки (кнопка «Счета» ниже) или скажите " +
                    "«зарплата пришла 80 тысяч» — и здесь появится число на сегодня.",
                color = BelyySlabyy, fontSize = 14.sp,
            )
            // Spending since the period start appears only when it is above zero.
            if (r.potracheno > 0) {
                Text(
                    "Потрачено с " + r.period.nachalo.format(DateTimeFormatter.ofPattern("d MMMM", RU)) +
                        ": " + Summa.tekst(r.potracheno),
                    color = Belyy, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }
            // return@Shapka leaves only the card's content lambda, so the dialog check at the end
            // still runs.
            return@Shapka
        }
        Text(
            if (m >= 0) "Сегодня можно" else "Сегодня перерасход",
            color = BelyySlabyy, fontSize = 14.sp,
        )
        // A non-negative allowance gets a "~" prefix to mark it as approximate. A negative one
        // gets no prefix and goes to Summa.tekst unchanged.
        val tekst = (if (m >= 0) "~" else "") + Summa.tekst(m)
        Text(tekst, color = Belyy, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, style = CIFRY)
        if (m < 0) {
            // Не пугаем: при перерасходе остаток просто делится на оставшиеся дни.
            Text(
                "Ничего страшного: остаток разделится на оставшиеся дни.",
                color = BelyySlabyy, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // A null balance is shown as 0.
        val faktOstatok = r.ostatok ?: 0L
        // FlowRow: при большом шрифте чипы сами переносятся на вторую строку.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            GlavnoeChisloPilyuli(r, faktOstatok)
        }

        // Полоска «потрачено из плана» — только если план задан и больше нуля.
        val plan = r.plan?.takeIf { it > 0 }
        if (plan != null) {
            // takeIf drops a zero or negative plan, which avoids dividing by zero. The share is
            // not clamped: 45000 spent of a 30000 plan gives 1.5.
            PoloskaNaShapke(
                dolya = r.potracheno.toFloat() / plan.toFloat(),
                podpis = "Потрачено " + Summa.tekst(r.potracheno) + " из " + Summa.tekst(plan),
            )
        }

        // Прогноз на конец периода — рублями.
        r.prognoz?.let { prognoz ->
            val k = if (r.bezZarplaty) "к концу месяца" else "к зарплате"
            // A negative forecast is negated for display: -4000 becomes "не хватит ~" followed by
            // Summa.tekst(4000).
            val s = if (prognoz >= 0) " останется ~" + Summa.tekst(prognoz) else
                " не хватит ~" + Summa.tekst(-prognoz)
            Text(
                "При нынешнем темпе $k$s",
                color = BelyySlabyy, fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        TextButton(
            onClick = { ponyatno.value = true },
            contentPadding = PaddingValues(0.dp),
        ) { Text("Откуда это число ›", color = BelyySlabyy, fontSize = 12.sp) }
    }
    // The dialog is drawn outside the card and stays open until its callback clears the flag.
    if (ponyatno.value) OknoRaschyota(r) { ponyatno.value = false }
}
