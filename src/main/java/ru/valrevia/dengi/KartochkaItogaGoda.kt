/*
 * Shows a card with the year summary for god. ItogGoda.zaGod builds the data, and ItogGoda.tekst
 * turns it into the displayed text.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Карточка «Итог года» в текущем месяце: подборка ItogGoda за год [god]. */
@Composable
fun KartochkaItogaGoda(god: Int) {
    val context = LocalContext.current
    // Built once per god value and kept across recompositions. Passing a different year triggers a
    // fresh build.
    val itog = remember(god) { ItogGoda.zaGod(context, god) }
    Card(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
    ) {
        Text(ItogGoda.tekst(itog, true), Modifier.padding(12.dp), fontSize = 14.sp, color = OazisCveta.tekst)
    }
}
