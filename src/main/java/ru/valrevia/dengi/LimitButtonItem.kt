/*
 * A button that passes its category to the callback, labelled either with the current monthly
 * limit to change or with an offer to set one.
 */
package ru.valrevia.dengi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun LimitButtonItem(kat: String, limity: Map<String, Long>, naLimit: (String) -> Unit) {
 TextButton({ naLimit(kat) }) {
  Text(if (limity[kat] != null) "Лимит ${Summa.tekst(limity[kat]!!)} в месяц — изменить" else "Поставить лимит на месяц", fontSize = 13.sp)
 }
}
