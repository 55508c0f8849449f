/*
 * Draws the rule section: a hint, suggestion cards, a row for each saved rule, rows for deleted
 * rules whose records are still hidden, and two buttons that start a new rule draft. The class
 * only holds the lists and shared state passed in and renders them when invoked from a column.
 * Work on past records runs on a plain Thread and posts back to the main looper. There it writes a
 * status message into itog and increments izm. The Card, Row and Text calls emit in source order,
 * so reordering the loops reorders the screen.
 */
package ru.valrevia.dengi

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * skryl is keyed by rule id and its value is shown as the number of records that rule has hidden.
 * It may hold ids that no longer appear in vse.
 */
internal class RazdelPravilContent(
    private val podskazki: List<Pravila.Podskazka>,
    private val vse: List<Pravilo>,
    private val skryl: Map<Long, Int>,
    private val novoe: MutableState<Pravilo?>,
    private val context: Context,
    private val itog: MutableState<String>,
    private val izm: MutableIntState
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("«Если в операции есть … → это копилка / категория / ИП / проект». Работает для новых записей и, по кнопке, для прошлых.",
            fontSize = 13.sp)
        for (podsk in podskazki) {
            Card(modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok)) {
                // Each suggestion card shares novoe, so picking one can replace the draft another
                // card or template set.
                RazdelPodskazka(podsk, novoe)
            }
        }
        for (p in vse) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val soderzhit = p.soderzhit
                val tolkoIp = p.tolkoIp
                val kuda = if (tolkoIp) " (ИП)" else ""
                val deystvie = p.deystvie
                // For "proekt", the project is looked up by znachenie and falls back to the word
                // "проект" when none is found. For "koshelek", only the value "ip" means the ИП
                // wallet. Any other action is shown as a category with its emoji.
                val cel = when (deystvie) {
                    "proekt" -> {
                        val pr = Proekty.odin(context, p.znachenie)
                        val imya = pr?.imya ?: "проект"
                        "📊 ${imya}"
                    }
                    "koshelek" -> if (p.znachenie == "ip") "💼 ИП" else "👤 личное"
                    "kopilka" -> "🐷 ${p.znachenie}"
                    else -> "${Kategorii.emoji(p.znachenie)} ${p.znachenie}"
                }
                // The suffix appears whenever skryl has an entry, even a zero. The text turns red
                // from 30 upward: 30 is red, 29 is not.
                val skrTxt = skryl[p.id]?.let { " · спрятало $it" } ?: ""
                Text("«$soderzhit»$kuda → $cel$skrTxt",
                    color = if ((skryl[p.id] ?: 0) >= 30)
                        Color(0xFFC62828) else OazisCveta.tekst,
                    modifier = Modifier.weight(1f), fontSize = 14.sp)
                // применить к прошлым
                TextButton(onClick = {
                    Thread {
                        // This runs off the main thread, and only the result count n is carried
                        // back.
                        val n = Pravila.primenitKProshlym(context, p)
                        // Compose state is written from the main looper rather than from the
                        // worker thread.
                        Handler(Looper.getMainLooper()).post {
                            itog.value = "«${p.soderzhit}»: применено к прошлым записям — $n"
                            izm.intValue = izm.intValue + 1
                        }
                    }.start()
                }) { Text("↺") }
                KnopkaUdalit("✕", "правило «${p.soderzhit}»", OazisCveta.seryy,
                    if (p.deystvie == "kopilka")
                        "Спрятанные им записи вернутся в учёт, копилка уменьшится." else "Прошлые записи не изменятся.") {
                    // n stays 0 for non-piggy-bank rules, so their message is always the short
                    // "Правило удалено.". Only otmenit reports a count of records returned.
                    var n = 0
                    if (p.deystvie == "kopilka") {
                        n = Pravila.otmenit(context, p)
                    } else {
                        Pravila.udalit(context, p.id)
                    }
                    itog.value = if (n > 0) "Правило удалено, вернул в учёт записей: $n." else "Правило удалено."
                    izm.intValue = izm.intValue + 1
                }
            }
        }
        // удалённые правила, которые всё ещё что-то прячут
        val udalennye: Map<Long, Int> = skryl
            .filter { s -> vse.none { v -> v.id == s.key } }
        for (entry in udalennye.entries) {
            val idPravila = entry.key
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Удалённое правило №$idPravila всё ещё прячет ${entry.value} записей",
                    color = Color(0xFFC62828), modifier = Modifier.weight(1f), fontSize = 14.sp)
                TextButton(onClick = {
                    Thread {
                        val b = Baza.poluchit(context)
                        // The marker is delimited on both sides, so id 12 matches "|pr:12|" but
                        // not "|pr:123|".
                        b.skrytye()
                            .filter { o: Operaciya -> o.syroe.contains("|pr:$idPravila|") }
                            .forEach { o: Operaciya -> b.vernut(o) }
                        Handler(Looper.getMainLooper()).post {
                            // The message reports the count from skryl captured when the screen
                            // was drawn, not the number of records vernut was called on.
                            itog.value = "Вернул в учёт: ${entry.value}"
                            izm.intValue = izm.intValue + 1
                            Izmeneniya.otmetit()
                        }
                    }.start()
                }) { Text("вернуть") }
            }
        }
        // шаблоны
        Row(verticalAlignment = Alignment.Top) {
            // This is a blank draft with id 0 and no match text. The template below pre-fills
            // comma-separated fragments and the target "Налоги ИП".
            OutlinedButton(onClick = {
                novoe.value = Pravilo(0, "", true, false, "kopilka", "Копилка")
            }) { Text("+ Создать перенос") }
            Spacer(modifier = Modifier.width(6.dp))
            OutlinedButton(onClick = {
                novoe.value = Pravilo(0, "налог, енп, копилк, накопит",
                    true, true, "kopilka", "Налоги ИП")
            }) { Text("Шаблон «Налоги ИП»") }
        }
        // The status stays visible until a later action overwrites itog.
        if (itog.value.isNotEmpty()) {
            Text(itog.value, color = OazisCveta.zelenyyTemnyy, fontSize = 13.sp)
        }
    }
}
