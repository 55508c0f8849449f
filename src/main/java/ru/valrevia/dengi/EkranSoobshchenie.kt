/*
 * Draws the text of a MutableState string as one grey 14sp line with top padding. Because the
 * state is read inside the composable, a new message redraws this line.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Сообщение «не понял» под строкой ввода (его пишет ekranSegodnyaRazobrat).
@Composable
fun LazyItemScope.EkranSoobshchenie(soobshchenie: MutableState<String>) {
    Text(soobshchenie.value, color = OazisCveta.seryy, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
}
