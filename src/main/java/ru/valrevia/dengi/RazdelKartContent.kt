/*
 * Draws the section for labelling cards and accounts into a column. It lists labelled cards with
 * edit and delete buttons, chips for card numbers found in operations, and a button for each
 * contract found in operations. A row at the end holds the actions for labelling a new card and
 * re-applying labels to past records. Three shared holders carry the state: okno receives the
 * Karta chosen for editing, itog holds the status text shown last, and izm is bumped after each
 * data change.
 */
package ru.valrevia.dengi

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.takeLast

/**
 * Содержимое раздела «Подписи и счета»: подписанные карты, карты и договоры,
 * встреченные в операциях, и кнопки подписи новой карты и пересчёта прошлых записей.
 */
internal class RazdelKartContent(
    private val karty: List<Karta>,
    private val najdeny: List<Pair<String, Int>>,
    private val dogovory: List<Pair<String, Triple<Int, Long, Long>>>,
    private val context: Context,
    private val okno: MutableState<Karta?>,
    private val itog: MutableState<String>,
    private val izm: MutableIntState
) {
    /**
     * The ColumnScope receiver means the caller must invoke this inside a Column. Each child here
     * stacks vertically in that column.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
            Text(
                "Подпишите свои карты и счета: чья (личная / ИП), к какому проекту, или «это копилка» — переводы НА неё не траты. Операции с этой карты сами попадут куда нужно.",
                fontSize = 13.sp
            )
            Text(
                "Договоры (кредит, инвесткопилка, вклад, свой счёт): переводы на них и с них перестанут быть тратами и доходами — копилки растут, платёж по кредиту станет «Кредиты и долги». Убрали договор — спрятанные им записи вернутся.",
                color = OazisCveta.seryy,
                fontSize = 12.sp
            )
            for (k in karty) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Takes the last six characters, or the whole number if it is shorter. For
                    // example, "1234567890" becomes "567890".
                    val tail = k.nomer.takeLast(6)
                    // The role label wins when it is not empty. Otherwise the wallet decides: "ip"
                    // and "smesh" have their own labels, and any other value reads as personal. A
                    // project suffix " · emoji name" is appended only when Proekty.odin finds the
                    // project; otherwise orEmpty appends nothing.
                    val podpis = (Karty.podpisRoli(k.rol)).ifEmpty {
                        when (k.koshelek) {
                            "ip" -> "💼 ИП"
                            "smesh" -> "🔀 гости → ИП"
                            else -> "👤 личная"
                        }
                    } + Proekty.odin(context, k.proekt)
                        ?.let { " · ${it.emoji} ${it.imya}" }.orEmpty()
                    Text(
                        "…$tail · ${k.imya} · $podpis",
                        Modifier.weight(1f),
                        fontSize = 14.sp
                    )
                    // Putting the card into okno hands it to the editing window.
                    TextButton(onClick = { okno.value = k }) { Text("✏️") }
                    KnopkaUdalit(
                        "✕",
                        "…$tail",
                        OazisCveta.seryy,
                        "Записи, которые он спрятал, вернутся в ленту."
                    ) {
                        // n is the number of records restored to the feed by the deletion. The
                        // status is written before izm is bumped.
                        val n = Karty.udalitSVozvratom(context, k)
                        itog.value = "Вернул в ленту: $n"
                        izm.intValue++
                    }
                }
            }

            // Карты, встретившиеся в операциях.
            if (najdeny.isNotEmpty()) {
                Text(
                    "Встречаются в операциях:",
                    color = OazisCveta.seryy,
                    fontSize = 13.sp
                )
                // FlowRow wraps the chips onto new lines when they do not fit on one row.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    razdelKartNajdeny(najdeny, okno)
                }
            }
            if (dogovory.isNotEmpty()) {
                Text(
                    "Договоры в операциях — что это? (нажмите)",
                    color = OazisCveta.seryy,
                    fontSize = 13.sp
                )
                for ((s, agg) in dogovory) {
                    // Opens the editing window with a new Karta built from the contract string and
                    // fixed values, not from a stored card.
                    TextButton(onClick = {
                        okno.value = Karta(s, "", "lichnoe", "svoy", "")
                    }) { razdelKartDogovorContent(s, agg) }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                // A Karta with an empty number starts a fresh label.
                OutlinedButton(onClick = {
                    okno.value = Karta("", "", "lichnoe", "", "")
                }) { Text("➕ Подписать") }
                Spacer(Modifier.width(6.dp))
                // Применить подписи карт к уже загруженным записям в фоновом потоке.
                if (karty.isNotEmpty()) TextButton(onClick = {
                    Thread {
                        // Karty.kProshlym runs on a background thread. Its count is then posted to
                        // the main looper, so itog and izm are written on the main thread.
                        val n = Karty.kProshlym(context)
                        Handler(Looper.getMainLooper()).post {
                            itog.value = "Изменено прошлых записей: $n"
                            izm.intValue++
                        }
                    }.start()
                }) { Text("♻️ Просеять прошлое") }
            }
            // The status stays on screen until a later action replaces it.
            if (itog.value.isNotEmpty()) {
                Text(
                    itog.value,
                    color = OazisCveta.zelenyyTemnyy,
                    fontSize = 13.sp
                )
            }
    }
}
