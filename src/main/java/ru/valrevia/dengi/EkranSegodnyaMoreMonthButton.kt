/*
 * Button that widens the feed range held in dneyLenty and shows its current day count.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.EkranSegodnyaMoreMonthButton(dneyLenty: MutableIntState) {
    // Each click adds 31, so 31 becomes 62, then 93; nothing here caps it.
    val onClick = {
        dneyLenty.intValue = dneyLenty.intValue + 31
    }

    TextButton(onClick = onClick) {
        Text("⬇ Показать ещё месяц (сейчас ${dneyLenty.intValue} дн.)", fontSize = 13.sp)
    }
}
