/*
 * Builds the top of the money screen from an Ostatki.Kartina snapshot. A header's mood, caption
 * and large number depend on the sign of k.mozhno. Below the number is a wrapping row of pills for
 * own money, days left, mandatory payments and card debt. A strip of accounts follows the header.
 * The otkryt callback goes to both the own-money pill and the account strip, so both lead to the
 * same place.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Шапка «Сегодня можно» от реальных денег на счетах (Ostatki.kartina) и счета карточками.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlavnoeIzDeneg(k: Ostatki.Kartina, otkryt: () -> Unit) {
    // Zero counts as non-negative: a mozhno of 0 shows the good mood, «Сегодня можно» and a
    // leading tilde.
    val m = k.mozhno
    Shapka(if (m >= 0) Nastroenie.HOROSHO else Nastroenie.PLOHO) {
        Text(if (m >= 0) "Сегодня можно" else "Сегодня перерасход", color = BelyySlabyy, fontSize = 14.sp)
        Text((if (m >= 0) "~" else "") + Summa.tekst(m), color = Belyy, fontSize = 44.sp,
            fontWeight = FontWeight.ExtraBold, style = CIFRY)
        Spacer(Modifier.height(8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Pilyulya("Мои деньги " + Summa.tekst(k.svoi), otkryt)
            Pilyulya((if (k.doZarplaty) "До зарплаты" else "До конца месяца") + " " + dney(k.dneyOstalos))
            // Each obligation is a pair whose second element is summed. The pill appears only when
            // that sum is positive, so an empty list hides it.
            val obyaz = k.obyazatelnye.sumOf { it.second }
            if (obyaz > 0) Pilyulya("Обязательные " + Summa.tekst(obyaz))
            if (k.dolgKreditok > 0) Pilyulya("Долг по кредиткам " + Summa.tekst(k.dolgKreditok))
        }
    }
    // An account with a null balance is passed to the strip as 0.
    LentaSchetov(k.scheta.map { it.first to (it.second ?: 0L) }, otkryt)
}
