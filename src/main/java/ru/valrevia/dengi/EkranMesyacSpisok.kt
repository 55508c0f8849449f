/*
 * Fills a lazy list with the month screen: header, optional second block, totals, operations
 * block, an optional current-month block, then expense and income categories, and finally the
 * privacy and example sections. The caller passes shared MutableState holders. Building the list
 * only reads them, while the child blocks can change them, such as the expanded category key in
 * katOtkrState. That key decides whether a category's limit row and operation rows are added on
 * the next build. BlokPrimera switches made-up example data on and off through Primer and keeps a
 * local flag in step.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth

// Содержимое списка экрана месяца: шапка, итоги, операции по подкатегориям.
fun ekranMesyacLazyContent(
    context: Context,
    pinnedOn: Boolean,
    mesOps: List<Operaciya>,
    mesyacState: MutableState<YearMonth>,
    vzglyadState: MutableState<Itogi.Vzglyad>,
    itogiDelon: Itogi.Itog,
    brutto: Long,
    deduction: Long,
    vybranState: MutableState<Operaciya?>,
    god: Int,
    katOtkrState: MutableState<String?>,
    itogiPoKat: Map<String, Long>, // лимиты по категориям (Limity.vse)
    limitRed: MutableState<String?>,
    l: LazyListScope
) {
            // The header block is always the first item, whatever the data.
            l.item {
                ZagolovokMesyaca(mesyacState.value, { mesyacState.value = it })
            }

            // This block is added only when Biznes.vkl(context) is true and pinnedOn is false.
            if (Biznes.vkl(context) && !pinnedOn) {
                l.item {
                    RezhimObzora(
                        vybrannyj = vzglyadState.value,
                        naIzmenenie = { vzglyadState.value = it }
                    )
                }
            }

            l.item {
                ItogiLazyItem(
                    itog = itogiDelon,
                    dohody = brutto,
                    rashody = deduction,
                    vzglyad = vzglyadState
                )
            }

            l.item {
                OperaciiLazyItem(
                    ops = mesOps,
                    pravim = vybranState
                )
            }

            // Added only when the shown month equals YearMonth.now(), which reads the system clock
            // and default zone, and the view is not IP.
            if (mesyacState.value == YearMonth.now() && vzglyadState.value != Itogi.Vzglyad.IP) {
                l.item { KartochkaItogaGoda(god = god) }
            }

            // When mesOps is empty, the loop below adds nothing for either side, so this message
            // is the only content between the totals and the closing blocks.
            if (mesOps.isEmpty()) {
                l.item {
                    Text(
                        "За этот месяц записей нет.",
                        modifier = Modifier.padding(8.dp)
                    )
                }
            }

            // Сначала расходы, затем доходы. Внутри — по подкатегориям.
            listOf(false, true).forEach { dohodFlag ->
                val storona = mesOps.filter { it.dohod == dohodFlag }
                // Categories are ordered by their total, largest first. For example, totals of 300
                // and 500 put the 500 category on top.
                val poKat = storona.groupBy { it.kategoriya }.toList()
                    .sortedByDescending { (_, ops) -> ops.sumOf { it.summa } }
                // A side with no operations gets no heading and no rows.
                if (poKat.isNotEmpty()) {
                    // Общая сумма по этой стороне, не меньше 1.
                    val vsegoStorony = poKat.sumOf { (_, l) -> l.sumOf { it.summa } }
                        .coerceAtLeast(1)
                    l.item { KategoriiLazyItem(dohodnye = dohodFlag) }

                    poKat.forEach { (kat, list) ->
                        val suma = list.sumOf { it.summa }
                        val katKljuch = "$dohodFlag-$kat" // ключ развёрнутой подкатегории
                        // Keys must be unique across the whole list. The side prefix keeps the
                        // same category name on both sides apart, for example "false-Food" and
                        // "true-Food".
                        l.item(key = katKljuch) {
                            StrokaKategoriiMesyaca(
                                kat = kat,
                                suma = suma,
                                vsego = vsegoStorony,
                                dohod = dohodFlag,
                                raskryta = katOtkrState.value == katKljuch,
                                limit = if (dohodFlag) null else itogiPoKat[kat],
                                naNazhatie = { katOtkrState.value = if (katOtkrState.value == katKljuch) null else katKljuch }
                            )
                        }
                        // The limit row appears only under the expanded category, and only on the
                        // expense side.
                        if (katOtkrState.value == katKljuch && !dohodFlag) {
                            l.item(key = "lim-$katKljuch") { LimitButtonItem(kat = kat, limity = itogiPoKat, naLimit = { limitRed.value = it }) }
                        }
                        if (katOtkrState.value == katKljuch) {
                            // Rows are keyed by operation id. Two operations with the same id in
                            // one month would produce duplicate keys, which LazyColumn rejects at
                            // runtime.
                            l.items(list.size, key = { "op-${list[it].id}" }) { i ->
                                OperaciyaStroka(list[i], naNazhatie = { vybranState.value = list[i] })
                            }
                        }
                    }
                }
            }

            // Both closing sections share one item, so they scroll as a single unit at the end.
            l.item {
                BlokPrivatnosti()
                BlokPrimera()
            }
}

/**
 * Removes the record, clears the selection so nothing still points at the deleted operation, and
 * then calls Izmeneniya.otmetit.
 */
private fun ekranMesyacDeleteAction(
    baza: Baza,
    operaciya: Operaciya,
    vybranState: MutableState<Operaciya?>,
) {
    baza.udalit(operaciya.id)
    vybranState.value = null
    Izmeneniya.otmetit()
}

@Composable
internal fun StrokaItoga(podpis: String, znachenie: String, color: Color) {
    // The label takes all leftover width through weight(1f), which pushes the bold value to the
    // right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(podpis, Modifier.weight(1f))
        Text(znachenie, fontWeight = FontWeight.Bold, color = color)
    }
}

/** Раздел о том, что данные хранятся в телефоне. */
@Composable
fun BlokPrivatnosti() {
    Razdel(
        "🔒",
        "Ваши деньги — в телефоне"
    ) {
        Text(
            "Приложение работает полностью офлайн. Никакого сервера, аккаунта и облака нет. " +
                    "Ваши данные физически не покидают этот телефон — мы их просто не видим и видеть не можем. " +
                    "В банк подключаться не нужно и смысла нет."
        )
    }
}

@Composable
fun BlokPrimera() {
    val context = LocalContext.current
    // Primer.est is read once and remembered. After that the flag is flipped locally on each click
    // instead of being read again.
    val est = remember { mutableStateOf(Primer.est(context)) }
    Razdel(
        "🧪",
        "Пример"
    ) {
        Text(
            if (est.value)
                "Сейчас показан выдуманный пример. Ваши настоящие записи он не трогает."
            else
                "Заполнить приложение выдуманным месяцем — посмотреть советы, подписки, цели, ленту «Проверьте».",
            fontSize = 14.sp
        )
        // The data action runs first, and then the flag is inverted so the text and button label
        // match the new state.
        OutlinedButton(onClick = {
            if (est.value) Primer.ubrat(context) else Primer.zapolnit(context)
            est.value = !est.value
        }) {
            Text(if (est.value) "Убрать пример" else "Показать пример")
        }
    }
}
