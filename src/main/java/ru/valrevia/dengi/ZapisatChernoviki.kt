/*
 * Shows the drafts held in chernoviki as editable rows and offers caption variants for the two
 * catch-all categories. It then either saves every draft or discards them all. Saving turns each
 * draft into an Operaciya, inserts it through baza.dobavit and passes a copy carrying the returned
 * id to Uchet.posle. After that it clears the list and calls Izmeneniya.otmetit. Rows reach the
 * draft editor only by writing their list index into pravimChernovik.
 */
package ru.valrevia.dengi

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Секция «Проверьте и запишите»: список черновиков и кнопки записи и отмены. */
class ZapisatChernoviki(
    private val chernoviki: MutableState<List<Chernovik>>,
    private val segodnya: LocalDate,
    private val pravimChernovik: MutableState<Int>,
    private val baza: Baza,
    private val context: Context
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
    Razdel("📝", "Проверьте и запишите") {
        // каждый черновик — строка: тап — поправить, удаление — выбросить.
        // Черновик не на сегодня — с подписью дня.
        chernoviki.value.forEachIndexed { i, ch ->
            val pometka = if (ch.den != segodnya) podpisDnya(ch.den, segodnya) else null
            // Drafts dated today get a null caption. Removal drops the draft by position, so two
            // drafts with identical content are removed one at a time, and every later draft's
            // index shifts down by one.
            StrokaOperacii(
                dohod = ch.dohod,
                kategoriya = ch.kategoriya,
                opisanie = ch.opisanie,
                summa = ch.summa,
                meta = pometka,
                naNazhatie = { pravimChernovik.value = i },
                naUdalenie = { chernoviki.value = chernoviki.value.filterIndexed { j, _ -> j != i } }
            )
            // для «Прочее» и «Прочие доходы» спрашиваем, на что именно
            if (ch.kategoriya == "Прочее" || ch.kategoriya == "Прочие доходы") {
                // This prompt is shown only when the category string matches one of the two names
                // exactly.
                Text(
                    "На что это?",
                    modifier = Modifier.padding(start = 44.dp),
                    color = OazisCveta.seryy,
                    fontSize = 12.sp
                )
                // варианты — с переносом на новую строку
                FlowRow(
                    modifier = Modifier.padding(start = 44.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The variants receive the draft together with its index i, the list state,
                    // baza and today's date.
                    VariantiPodpisi(ch, baza, segodnya, i, chernoviki)
                }
            }
        }
        Text(
            "Нажмите на строку, чтобы поправить сумму, категорию или день.",
            color = OazisCveta.seryy,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        // In the save handler, the toast reads the list size before the list is cleared. One draft
        // shows "Записал" and three show "Записал: 3". An empty list shows "Записал: 0" and
        // inserts nothing.
        Row(verticalAlignment = Alignment.Top) {
            // записываем все черновики в базу и очищаем список
            Button(onClick = {
                chernoviki.value.forEach {
                    // Constructor parameters not passed here keep their defaults. The id is known
                    // only after baza.dobavit returns, and it goes into the copy.
                    val op = Operaciya(
                        summa = it.summa, dohod = it.dohod, kategoriya = it.kategoriya,
                        opisanie = it.opisanie, den = it.den, istochnik = it.istochnik,
                        koshelek = it.koshelek, proekt = it.proekt
                    )
                    // в учёт уходит копия с id из базы
                    Uchet.posle(context, op.copy(id = baza.dobavit(op)))
                }
                Toast.makeText(context, if (chernoviki.value.size == 1) "Записал" else "Записал: ${chernoviki.value.size}", Toast.LENGTH_SHORT).show()
                chernoviki.value = emptyList()
                Izmeneniya.otmetit()
            }) {
                ZapisatNadpisKnopki(chernoviki)
            }
            Spacer(Modifier.width(8.dp))
            // Cancel clears the drafts without touching baza, Uchet or Izmeneniya.
            OutlinedButton(onClick = { chernoviki.value = emptyList() }) { Text("Отмена") }
        }
    }
}
}
