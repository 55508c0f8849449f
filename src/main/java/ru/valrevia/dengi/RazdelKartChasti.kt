package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// Части раздела «Мои карты, счета и договоры» (RazdelKart / RazdelKartContent).

/** Кнопка «Сохранить» окна карты: записывает подпись карты и закрывает окно. */
@Composable
internal fun razdelKart2(
    context: Context, nomer: String, imya: String, rol: String, koshelek: String, proekt: String,
    okno: MutableState<Karta?>, itog: MutableState<String>, izm: MutableIntState,
) {
    TextButton(enabled = nomer.isNotBlank(), onClick = {
        Karty.zapisat(context, Karta(nomer, imya.trim(), koshelek, rol, proekt))
        okno.value = null
        itog.value = "Сохранено: …${nomer.takeLast(6)}"
        izm.intValue++
    }) { Text("Сохранить") }
}

/** Номера карт из операций: нажатие открывает окно подписи с этим номером. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.razdelKartNajdeny(najdeny: List<Pair<String, Int>>, okno: MutableState<Karta?>) {
    for ((nomer, skolko) in najdeny) {
        AssistChip(
            onClick = { okno.value = Karta(nomer, "", "lichnoe", "", "") },
            label = { Text("…$nomer · $skolko", fontSize = 13.sp) },
        )
    }
}

/** Надпись договора: номер, число операций, приход и расход по нему. */
@Composable
internal fun RowScope.razdelKartDogovorContent(s: String, agg: Triple<Int, Long, Long>) {
    Text(
        "№…${s.takeLast(6)} · ${agg.first} оп. · приход ${Summa.tekst(agg.second)} · расход ${Summa.tekst(agg.third)}",
        fontSize = 13.sp,
    )
}
