package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.LimitButtonItem(kat: String, limitDlya: MutableState<String?>, limity: Map<String, Long>) {
 // Records which category the limit editor should open for.
 TextButton({ limitDlya.value = kat }) {
  // Shows the current monthly limit if one is set, otherwise offers to set one.
  Text(if (limity[kat] != null) "Лимит ${Summa.tekst(limity[kat]!!)} в месяц — изменить" else "Поставить лимит на месяц", fontSize = 13.sp)
 }
}
