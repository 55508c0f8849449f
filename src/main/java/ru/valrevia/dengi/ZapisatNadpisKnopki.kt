package ru.valrevia.dengi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Надпись кнопки записи черновиков: одна запись или сколько их.
@Composable
fun ZapisatNadpisKnopki(chernoviki: MutableState<List<Chernovik>>) {
    val n = chernoviki.value.size
    Text(if (n == 1) "Записать" else "Записать все ($n)")
}
