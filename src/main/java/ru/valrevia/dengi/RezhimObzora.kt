package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Переключатель обзора Личное / ИП / Всё; выбор запоминается (Itogi.vybrat). */
@Composable
fun RezhimObzora(
    vybrannyj: Itogi.Vzglyad,
    naIzmenenie: (Itogi.Vzglyad) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (v in Itogi.Vzglyad.values()) {
            FilterChip(
                selected = v == vybrannyj,
                onClick = { Itogi.vybrat(context, v); naIzmenenie(v) },
                label = { Text(v.nazvanie) }
            )
        }
    }
}

/** Заголовок месяца со стрелками: ‹ Декабрь 2026 ›. */
@Composable
fun ZagolovokMesyaca(
    mesyac: YearMonth,
    naIzmenenie: (YearMonth) -> Unit,
    modifier: Modifier = Modifier
) {
    val imya = mesyac.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))
        .replaceFirstChar { it.uppercase() }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton({ naIzmenenie(mesyac.minusMonths(1)) }) { Text("‹", fontSize = 20.sp) }
        Text(
            "$imya ${mesyac.year}",
            Modifier.weight(1f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = OazisCveta.tekst
        )
        TextButton({ naIzmenenie(mesyac.plusMonths(1)) }) { Text("›", fontSize = 20.sp) }
    }
}
