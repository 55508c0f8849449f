package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Снимок отчёта проекта (Proekty.otchet), как его держит экран проекта. */
typealias Snimok = Proekty.Otchet

/** Надпись кнопки нового проекта. */
@Composable
fun ProektyKnopkaTekst() {
    Text("＋ Новый проект")
}

/** Сворачиваемая панель экрана проекта; открыта/закрыта — помнится по ключу панели. */
@Composable
fun BlockListShell(panelKey: String, defaultExpanded: Boolean, soderzhimoe: @Composable () -> Unit) {
    var otkryta by rememberSaveable(panelKey) { mutableStateOf(defaultExpanded) }
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(Modifier.fillMaxWidth().clickable { otkryta = !otkryta }, verticalAlignment = Alignment.CenterVertically) {
            Text("Быстро", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(if (otkryta) "▲" else "▼", color = OazisCveta.seryy)
        }
        if (otkryta) soderzhimoe()
    }
}

/** Заголовок списка на экране проекта, с мелкой подписью под ним. */
@Composable
fun BlockListHeaderCol(
    title: String,
    smallSubtext: String? = null,
    smallSubAlpha: Float = 1f,
    smallSubSize: TextUnit = 12.sp,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Text(title, fontWeight = FontWeight.Bold, color = OazisCveta.tekst)
        if (smallSubtext != null) {
            Text(smallSubtext, Modifier.alpha(smallSubAlpha), fontSize = smallSubSize, color = OazisCveta.seryy)
        }
    }
}

/** Заглушка пустого списка записей проекта. */
@Composable
fun NetOperaciy(proekt: Proekt) {
    Text(
        "У «${proekt.imya}» за этот период записей нет. «+ Доход» / «− Расход» — записать.",
        Modifier.padding(vertical = 8.dp),
        color = OazisCveta.seryy,
        fontSize = 13.sp
    )
}

/** Содержимое карточки точки: выручка, расходы (с долей общих), чистыми, стаканы. */
@Composable
fun ProektDetali(proekta: ItogProekta, proekt: Proekt, stakanovV: Long) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(proekt.emoji + " " + proekt.imya, fontWeight = FontWeight.SemiBold)
        Text(
            "Выручка " + Summa.tekst(proekta.dohod) + " · расходы " + Summa.tekst(proekta.rashod),
            fontSize = 13.sp
        )
        Text(
            "Чистыми " + Summa.tekst(proekta.chistymi),
            color = if (proekta.chistymi >= 0L) OazisCveta.zelenyy else Color(0xFFC62828),
            fontWeight = FontWeight.Bold
        )
        if (stakanovV > 0L) Text("☕ Стаканов: $stakanovV", fontSize = 13.sp, color = OazisCveta.seryy)
    }
}

/** Заправки проекта: по виду топлива литры, средняя цена, потрачено; расход на км. */
@Composable
fun BlokZapravok(project: Proekt, versiya: Int) {
    val context = LocalContext.current
    val zapravki = remember(project.uid, versiya) { Zapravki.vse(context, project.uid) }
    if (zapravki.isEmpty()) return
    val (poTopvlivu, naKm) = Zapravki.itog(zapravki)
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("⛽ Заправки", fontWeight = FontWeight.SemiBold)
        for (i in poTopvlivu) {
            Text(
                "${i.toplivo}: ${"%.1f".format(i.litrov)} л · в среднем ${Summa.tekst(i.srednyayaCena)}/л · ${Summa.tekst(i.summa)}",
                fontSize = 13.sp
            )
        }
        if (naKm != null) Text("Топливо на километр: ${Summa.tekst(naKm)}", fontSize = 13.sp, color = OazisCveta.seryy)
    }
}
