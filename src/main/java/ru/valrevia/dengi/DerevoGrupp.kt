/*
 * Draws a collapsible card of expenses that works in one of two modes. While the search text is
 * non-blank, it shows a flat list of matches from DerevoTrat.nayti. Otherwise it shows the tree
 * from DerevoTrat.postroit, drawn by UzelDereva from depth 0. The expanded flag and the query are
 * kept in saved state, so both survive configuration changes. Tapping any row hands its Operaciya
 * to otkryt.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Expandable card of expense groups: a header that toggles the list,
 * a search field, and either the matching expenses or the grouped tree.
 */
@Composable
fun DerevoGrupp(
    ops: List<Operaciya>,
    otkryt: (Operaciya) -> Unit
) {
    var pokazat by rememberSaveable { mutableStateOf(false) }
    var poisk by rememberSaveable { mutableStateOf("") }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = OazisCveta.karta,
            contentColor = OazisCveta.tekst
        )
    ) {
        Column(Modifier.padding(12.dp)) {
            // Заголовок раскрывается: дерево можно свернуть.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { pokazat = !pokazat }
            ) {
                // The weight makes the title fill the row, which pushes the arrow to the right
                // edge.
                Text(
                    "🌳 По группам и подкатегориям",
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(if (pokazat) "▲" else "▼", color = OazisCveta.seryy)
            }
            // When collapsed, only the header is drawn, but the query stays in saved state and
            // returns on reopening.
            if (!pokazat) return@Column
            // Фильтр дерева: показывает все траты, найденные по строке поиска.
            OutlinedTextField(
                value = poisk,
                onValueChange = { poisk = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Поиск") },
                trailingIcon = {
                    if (poisk.isNotEmpty()) {
                        // A whitespace-only query still shows this button, yet the tree is
                        // displayed because the check below uses isNotBlank.
                        IconButton(onClick = { poisk = "" }) { Text("✕") }
                    }
                },
                singleLine = true
            )
            if (poisk.isNotBlank()) {
                // Keyed on both the list and the query, so each keystroke reruns the search while
                // recompositions without changes reuse the result.
                val hits = remember(ops, poisk) { DerevoTrat.nayti(ops, poisk) }
                // The count and the total cover every hit, not just the 50 rows listed below. For
                // example, a tap on a row dated the 5th of March shows the label "5.03", since
                // only the month is zero-padded.
                Text(
                    "Найдено ${hits.size} · всего ${Summa.tekst(hits.sumOf { it.summa })}",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp)
                )
                // Лимит: 50 самых крупных.
                hits.sortedByDescending { it.summa }.take(50).forEach { op ->
                    StrokaUzla(
                        "${op.den.dayOfMonth}.${op.den.monthValue.toString().padStart(2, '0')}" +
                            " · ${op.opisanie}",
                        op.summa, 1, 0
                    ) { otkryt(op) }
                }
                // Returning here means the tree is never built and the hint is not shown while a
                // search is active.
                return@Column
            }
            // Memoized on ops alone, so changing the query never rebuilds the tree.
            val tree = remember(ops) { DerevoTrat.postroit(ops) }
            // The hint text below still appears when there are no expenses.
            if (tree.isEmpty()) Text("Расходов нет.", color = OazisCveta.seryy)
            tree.forEach { UzelDereva(it, 0, otkryt) }
            Text(
                "Группу и подкатегории ставят в окне операции; «Запомнить» — и следующие " +
                    "такие же траты встанут сами.",
                color = OazisCveta.seryy,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}
