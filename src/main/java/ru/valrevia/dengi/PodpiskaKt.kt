/*
 * Draws the subscription section: text built from the Podpiska price and trial constants, then two
 * rows of buttons, each passing the composition's Context to a Podpiska call that shows a long
 * Toast or opens a link.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BlokPodpiski() {
    val c = LocalContext.current
    Razdel("💳", "Подписка") {
        val dney = remember { Podpiska.ostalosDney(c) }
        Text("Проверочная версия — бесплатно.", color=OazisCveta.zelenyyTemnyy)
        // With the current constants this reads 5 days and 217 ₽.
        Text("После ${Podpiska.PROBNYKH_DNEY} бесплатных дней: ${Podpiska.CENA_MESYAC} ₽ в месяц. Оплата на нашей странице — картой или СБП. Автопродления нет. Учёт трат и доходов остаётся бесплатным.", fontSize=13.sp)
        Text("Оплаченный период не возвращается, кроме случаев, прямо предусмотренных законом. Отмена действует со следующего периода.", fontSize=12.sp, color=OazisCveta.seryy)
        // Buying only shows a Toast that payment isn't needed; no payment page opens.
        Row { Button({ Podpiska.kupit(c) }) { Text("Купить за ${Podpiska.CENA_MESYAC} ₽") }
            Spacer(Modifier.width(8.dp))
            // This Toast says code subscriptions have no auto-renewal to cancel.
            OutlinedButton({ Podpiska.otmenit(c) }) { Text("Отменить автоплатежи") }
        }
        // Links open via ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK, so the Context needn't be an
        // Activity.
        Row { TextButton({ Podpiska.otkryt(c, Podpiska.SOGLASHENIE) }) { Text("Соглашение") }
            TextButton({ Podpiska.otkryt(c, Podpiska.POLITIKA) }) { Text("Политика") } }
    }
}
