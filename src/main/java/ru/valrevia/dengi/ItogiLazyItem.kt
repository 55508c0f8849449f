/*
 * Renders one summary item for a lazy list: BlokSlepok's three tiles built from the dohody and
 * rashody totals, a card with one row per entry of itog.rashodyPoKat from largest to smallest, and
 * a caption chosen by the current vzglyad value. Only the LICHNOE view adds an extra row, derived
 * from dohody minus two entries of itog.dohodyPoKat. The composable only reads vzglyad.value and
 * never writes it, so whoever owns that state switches the view.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Плитки Доходы/Расходы/Разница, карта расходов по категориям и пояснение
// к выбранному взгляду (ЛИЧНОЕ/ИП/ВСЕ).
@Composable
internal fun LazyItemScope.ItogiLazyItem(
    itog: Itogi.Itog,
    dohody: Long,
    rashody: Long,
    vzglyad: MutableState<Itogi.Vzglyad>,
) {
        BlokSlepok(dohody, rashody)
        // The sort is stable, so equal amounts keep the map's iteration order; for {Еда=500,
        // Такси=1200} the Такси row comes first.
        val ordered = itog.rashodyPoKat.entries.sortedByDescending { it.value }
        // An empty expense map draws no card at all rather than an empty rounded box.
        if (ordered.isNotEmpty()) {
            Card(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
            ) {
                // По строке на категорию расходов
                ordered.forEach { (kat, summa) ->
                    StrokaItoga(kat, Summa.tekst(rubli(summa)), OazisCveta.tekst)
                }
            }
        }
        Column(
            Modifier
                .padding(start = 4.dp, top = 8.dp, end = 4.dp),
        ) {
            if (vzglyad.value == Itogi.Vzglyad.LICHNOE) {
                // A missing "Доход от ИП" key counts as zero, and so does a missing refunds key
                // below.
                val dohodIzIp: Long = itog.dohodyPoKat["Доход от ИП"] ?: 0L
                // Доходы, пришедшие на личные карты помимо выплат из ИП и возвратов
                val vnutrennieVzyal: Long =
                    dohody - dohodIzIp - (itog.dohodyPoKat["Возвраты и кешбэк"] ?: 0L)
                // For example, dohody 100000 with 60000 from the IP key and 5000 in refunds gives
                // 35000; a zero or negative result hides the row.
                if (vnutrennieVzyal > 0L) {
                    StrokaItoga(
                        "из них на личные карты, вне ИП",
                        Summa.tekst(rubli(vnutrennieVzyal)),
                        OazisCveta.tekst,
                    )
                }
            }
            // This when is an expression with no else branch, so adding a Vzglyad value requires
            // adding its caption here.
            val poyasnenie =
                when (vzglyad.value) {
                    Itogi.Vzglyad.LICHNOE ->
                        "Деньги семьи. «Взял себе из ИП» — доход, залоги не считаются."

                    Itogi.Vzglyad.IP ->
                        "Деньги бизнеса. Выплаты себе и вложения владельца — не расход и не доход ИП."

                    Itogi.Vzglyad.VSE ->
                        "Оба кошелька. Переводы между ИП и личным не считаются — это одни и те же деньги."
                }
            Text(
                poyasnenie,
                Modifier.padding(top = 4.dp),
                color = OazisCveta.seryy,
                fontSize = 12.sp,
            )
        }
    }

/** Плитки Доходы / Расходы / Разница за месяц. */
@Composable
fun BlokSlepok(dohody: Long, rashody: Long) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Plitka("Доходы", Summa.tekst(rubli(dohody), true), OazisCveta.zelenyy)
            // Expenses are negated before formatting, while the difference is taken on the raw
            // Long totals before rubli is applied.
            Plitka("Расходы", Summa.tekst(-rubli(rashody), true), OazisCveta.tekst)
            // The colour is green when dohody >= rashody, including an exact tie; 80000 against
            // 95000 gives -15000 in red.
            Plitka(
                "Разница",
                Summa.tekst(rubli(dohody - rashody), true),
                if (dohody >= rashody) OazisCveta.zelenyy else Color(0xFFD32F2F),
            )
        }
}
