/*
 * Draws the header item of a project screen inside a lazy list: navigation, period choice, wallet
 * choice, money totals, lines specific to each project type, actions and an expense breakdown. All
 * shared state comes from the caller as mutable holders. Buttons only flip period, novaya, nastr
 * or tochka, and the caller reacts to them. After each persisted change, izm is incremented, so
 * values remembered with izm as a key recompute. Period totals come from otchet, while invested
 * and deposit sums come from vsyoVremya.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Header item of the project screen: period, wallet, totals, actions and expenses by category. */
@Composable
internal fun LazyItemScope.EkranProektaLambda(
    nazad: () -> Unit,
    project: Proekt,
    otchet: Proekty.Otchet,
    vsyoVremya: Proekty.Otchet,
    zapisi: List<Operaciya>,
    period: MutableState<String>,
    context: Context,
    izm: MutableIntState,
    ot: LocalDate,
    seg: LocalDate,
    novaya: MutableState<Boolean?>,
    nastr: MutableState<Boolean>,
    tochka: MutableState<Boolean>,
) {
        TextButton(onClick = nazad) {
            Text("← Назад")
        }
        Text(
            text = project.emoji + " " + project.imya,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Row {
            // Each chip writes its id into the shared period, and a chip is selected only when its
            // id equals period.value, so any other value leaves no chip selected.
            listOf(
                "mes" to "Месяц",
                "god" to "Год",
                "vse" to "Всё время"
            ).forEach { (id, lbl) ->
                FilterChip(
                    selected = period.value == id,
                    onClick = { period.value = id },
                    label = { Text(lbl) }
                )
                Spacer(Modifier.width(6.dp))
            }
        }

        // Wallet the project's money goes to: "ip" or "lichnoe"
        var koshelek by remember(project.uid) { mutableStateOf(project.koshelek) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Деньги идут:", fontSize = 13.sp)
            Spacer(Modifier.width(6.dp))
            // The local state changes first so the chip switches at once, then the choice is
            // persisted. The remember key is project.uid, so opening another project reloads the
            // stored wallet.
            FilterChip(
                selected = koshelek == "ip",
                onClick = {
                    koshelek = "ip"
                    Proekty.zapisatKoshelek(context, project.uid, "ip")
                    izm.intValue = izm.intValue + 1
                },
                label = { Text("ИП") }
            )
            Spacer(Modifier.width(6.dp))
            // Selected whenever koshelek is not "ip", so any stored value other than "ip" shows as
            // Личное.
            FilterChip(
                selected = koshelek != "ip",
                onClick = {
                    koshelek = "lichnoe"
                    Proekty.zapisatKoshelek(context, project.uid, "lichnoe")
                    izm.intValue = izm.intValue + 1
                },
                label = { Text("Личное") }
            )
        }

        // The binding block's callback bumps izm, the same as the wallet chips do.
        BlokPrivyazki(project) { izm.intValue = izm.intValue + 1 }

        if (project.tip == "kvartira") {
            // A child apartment counts itself, a parent project counts all its child points
            val tochki = remember(izm.intValue, project.uid) {
                if (project.roditel.isNotEmpty()) {
                    listOf(project)
                } else {
                    // For a parent, every project whose roditel equals this uid is a point; this
                    // list is re-read each time izm changes.
                    Proekty.vse(context).filter { it.roditel == project.uid }
                }
            }
            // Keyed on period.value as well, so switching the period chip recomputes the revenue
            // for the new ot..seg range.
            val vyruchka = remember(izm.intValue, project.uid, period.value) {
                // Rental records are loaded starting 60 days before ot, then vyruchkaTochek
                // receives them together with the points and both range bounds.
                Arenda.vyruchkaTochek(Arenda.vse(context, ot = ot.minusDays(60)), tochki, ot, seg)
            }
            // A result of zero or below shows the hint about connecting RealtyCalendar instead of
            // a sum.
            if (vyruchka > 0L) {
                Text(
                    text = "Из выручки по броням RealtyCalendar: " + Summa.tekst(vyruchka),
                    color = OazisCveta.seryy,
                    fontSize = 13.sp
                )
            } else {
                Text(
                    text = "Броней RealtyCalendar за период нет — подключите RC в «Сезон и квартиры» или загрузите выгрузку броней.",
                    color = OazisCveta.seryy,
                    fontSize = 12.sp
                )
            }
        }

        Text(
            text = "Выручка " + Summa.tekst(otchet.itog.dohod) +
                " · расходы " + Summa.tekst(otchet.itog.rashod),
            fontSize = 15.sp
        )
        // Zero counts as a gain: green for zero or more, red only when chistymi is negative.
        Text(
            text = "Чистыми " + Summa.tekst(otchet.itog.chistymi),
            color = if (otchet.itog.chistymi >= 0L) OazisCveta.zelenyy else Color(0xFFC62828),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // Uses the all-time report, so the invested sum and the payback text stay the same
        // whatever period is selected.
        if (vsyoVremya.itog.vlozheno > 0L) {
            Text(
                text = "Вложено всего " + Summa.tekst(vsyoVremya.itog.vlozheno) + okupTekst(vsyoVremya),
                color = OazisCveta.zelenyyTemnyy,
                fontSize = 14.sp
            )
        }
        // The deposit line uses the all-time report too and appears only when the deposit is above
        // zero.
        if (vsyoVremya.itog.zalog > 0L) {
            Text(
                text = "\uD83D\uDD12 Залог внесён " + Summa.tekst(vsyoVremya.itog.zalog) +
                    " — вернётся, это не расход",
                fontSize = 14.sp
            )
        }
        if (project.tip == "avtomaty") {
            val stakanov = Proekty.stakanovV(zapisi)
            // This check keeps the per-cup averages below from dividing by zero. Long division
            // drops the remainder, so 1000 of revenue over 3 cups shows as 333.
            if (stakanov > 0L) {
                Text(
                    text = "☕ Стаканов: " + stakanov +
                        " · в среднем " + Summa.tekst(otchet.itog.dohod / stakanov) +
                        " выручки и " + Summa.tekst(otchet.itog.rashod / stakanov) +
                        " расходов на стакан",
                    fontSize = 14.sp
                )
            }
        }
        if (project.tip == "smeny") {
            // Each setting is read with a default of 0L, so a missing key is formatted as zero
            // rather than hidden.
            Text(
                text = "Аренда " + Summa.tekst(project.chislo("arenda", 0L)) +
                    "/сут + комиссия " + Summa.tekst(project.chislo("komissiya", 0L)) +
                    " · залог " + Summa.tekst(project.chislo("zalog_den", 0L)) +
                    "/сут до " + Summa.tekst(project.chislo("zalog_max", 0L)) +
                    " · цель недели " + Summa.tekst(project.chislo("cel_nedeli", 0L)),
                color = OazisCveta.seryy,
                fontSize = 13.sp
            )
        }

        Row(modifier = Modifier.padding(top = 6.dp)) {
            // novaya carries the kind of entry to add: true for income, false for expense.
            Button(onClick = { novaya.value = true }) {
                Text("+ Доход")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { novaya.value = false }) {
                Text("− Расход")
            }
        }

        Row {
            // Settings exist only for the smeny and avtomaty types.
            if (project.tip == "smeny" || project.tip == "avtomaty") {
                TextButton(onClick = { nastr.value = true }) {
                    Text("⚙ Настройки")
                }
            }
            // Adding a point or apartment is offered only on top-level projects (empty roditel) of
            // the three listed types.
            if (project.roditel.isEmpty() && setOf("avtomaty", "kvartira", "zakazy").contains(project.tip)) {
                TextButton(onClick = { tochka.value = true }) {
                    Text(if (project.tip == "kvartira") "+ Квартира" else "+ Точка")
                }
            }
            // The confirmation names the project with all its points when it is top-level,
            // otherwise only this child.
            val text1 = if (project.roditel.isEmpty()) {
                "проект «" + project.imya + "» со всеми точками"
            } else {
                "«" + project.imya + "»"
            }
            KnopkaUdalit(
                "Удалить",
                text1,
                Color(0xFFD32F2F),
                "Удалятся проект, его точки, напоминания, заправки и документы. Записи о деньгах останутся в ленте — просто без проекта."
            ) {
                // After deletion the screen is left at once, because the project it shows no
                // longer exists.
                Proekty.udalit(context, project.uid)
                nazad()
            }
        }

        // Expenses summed per category, largest first
        val poStatyam = zapisi
            .filter { !it.dohod }
            .groupBy { it.kategoriya }
            .mapValues { (_, operacii) -> operacii.sumOf { it.summa } }
            .entries
            .sortedByDescending { it.value }
        // The heading and list are skipped when the records contain no expenses.
        if (poStatyam.isNotEmpty()) {
            Text(
                text = "Расходы по статьям",
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold
            )
            // Entries come largest sum first, and each line shows the category's emoji, its name
            // and its total.
            for (entry in poStatyam) {
                Text(
                    text = Kategorii.emoji(entry.key) + " " + entry.key + " — " + Summa.tekst(entry.value),
                    fontSize = 14.sp
                )
            }
        }
    }
