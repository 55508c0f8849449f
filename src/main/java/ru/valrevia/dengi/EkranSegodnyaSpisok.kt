/*
 * Builds the lazy list of the main screen and holds the actions that save or remove a record.
 * ekranSegodnyaSpisok lays out a fixed header, then optional blocks, then one block per day, then
 * an optional expanded list. Which optional blocks appear depends on the MutableState values
 * passed in. Both actions write to Baza first. They then clear vybrana, call Izmeneniya.otmetit
 * and show a short Toast.
 */
package ru.valrevia.dengi

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Содержимое списка главного экрана: шапка с остатками и панелями, затем записи по дням,
// в конце - полный список записей, если он развёрнут.
internal fun LazyListScope.ekranSegodnyaSpisok(operacii: List<Operaciya>, skrytyeSpisok: List<Operaciya>, kartina: Ostatki.Kartina?, raschet: Raschet, okno: MutableState<Boolean>, obnovitScheta: MutableIntState, context: Context, nomer: Int, ozhidayut: List<Operaciya>, pravim: MutableState<Operaciya?>, baza: Baza, denVvoda: MutableState<LocalDate>, novayaRuchnaya: MutableState<Operaciya?>, otvetNaVopros: MutableState<String>, nePonyal: MutableState<String>, chernoviki: MutableState<List<Chernovik>>, otmena: MutableState<Operaciya?>, varianty: MutableState<List<String>>, segodnya: LocalDate, pravimChernovik: MutableState<Int>, sChekom: Set<String>, imenaProektov: Map<String, String>, dneyLenty: MutableIntState, pokazatSkrytye: MutableState<Boolean>): Unit {

    // Остаток по счетам.
    item { TodayScreenSummaryItem(kartina = kartina, raschet = raschet, okno = okno, obnovitScheta = obnovitScheta) }

    // Every block from here to the receipts list is always added, in this fixed order, so it
    // always comes before the optional blocks and the days.
    item { EkranSegodnyaActionsRow(c = context, okno = okno) }

    item { KartochkaBankovItem(nomer)(this) }

    item { LentaOperaciyItem(ozhidayut, pravim)(this) }

    item { KartochkaBatarei() }

    item { KartochkaDelItem(nomer)(this) }

    item { KartochkaKopiiItem(nomer)(this) }

    item { KartochkaSmenyItem(nomer)(this) }

    item { KartochkaPodozritelnogoPravilaItem(nomer)(this) }

    ekranSegodnyaVvod(context, baza, raschet, denVvoda, novayaRuchnaya, otvetNaVopros, nePonyal, chernoviki, otmena, varianty)

    item { TodayScreenDraftsItem(chernoviki = chernoviki) }

    // Блоки ниже показываются, только если им есть что показать.
    if (otvetNaVopros.value.length > 0)
        // Each condition is read while the list content is built. A block appears once its state
        // is non-empty and is left out once that state is cleared.
        item { TodayScreenCancelCardItem(otvetNaVopros = otvetNaVopros, otmena = otmena, baza = baza) }
    if (nePonyal.value.length > 0)
        item { EkranSoobshchenie(soobshchenie = nePonyal) }
    if (varianty.value.isNotEmpty())
        item { EkranImena(varianty = varianty, razobrat = RazobratReference(context, baza, otvetNaVopros, nePonyal, chernoviki, otmena, raschet, denVvoda, varianty)) }
    if (chernoviki.value.isNotEmpty()) item { with(ZapisatChernoviki(chernoviki, segodnya, pravimChernovik, baza, context)) { Content() } }

    // Записи, сгруппированные по дням в порядке списка.
    val doDnya = operacii.groupBy { it.den }
    // With no records the days loop adds nothing, so this placeholder stands in for the days, and
    // the trailing blocks still follow it.
    if (doDnya.isEmpty()) item { Text("Нет операций.", Modifier.padding(16.dp, 6.dp), fontSize = 14.sp) }
    // groupBy keeps the order in which each day first appears in operacii, so days are not sorted.
    // Records of one day are gathered into one block even if they were not adjacent.
    for ((etotDen, voDnya) in doDnya) {
            // Каждый день - свой блок со своим ключом.
            item(key = "den-$etotDen") { EkranSegodnyaDayItem(den = etotDen, segodnya = segodnya, ops = voDnya, sChekom = sChekom, imenaProektov = imenaProektov, pravim = pravim) }
    }
    item { EkranSegodnyaMoreMonthButton(dneyLenty = dneyLenty) }
    item { EkranSegodnyaHiddenButton(pokazatSkrytye = pokazatSkrytye, skrytye = skrytyeSpisok) }
    // Развёрнутый список: не больше 300 записей.
    if (pokazatSkrytye.value) {
        // The s prefix keeps these keys apart from the den- day keys. Ids in skrytyeSpisok must be
        // unique, because a lazy list rejects repeated keys. With 450 records only the first 300
        // are shown.
        val spisok = skrytyeSpisok.take(300)
        items(spisok.size, key = { "s" + spisok[it].id }, itemContent = EkranItemsContent(spisok, segodnya, pravim))
    }
    item { Spacer(Modifier.height(24.dp)) }
}

// Удалить или скрыть выбранную запись.
internal fun ekranSegodnyaUdalit(skryt: Boolean, baza: Baza, v: Operaciya, context: Context, vybrana: MutableState<Operaciya?>) {
    // skryt chooses hiding over deletion, and the same flag chooses the Toast text, so the message
    // matches the action.
    if (skryt) baza.skryt(v.id) else baza.udalit(v.id)
    // Напоминание снимается и при удалении, и при скрытии.
    Uvedomleniya.ubrat(context, v.id)
    vybrana.value = null
    Izmeneniya.otmetit()
    Toast.makeText(context, if (skryt) "Не учитываю" else "Удалено", Toast.LENGTH_SHORT).show()
}

// Сохраняет новую операцию, отдаёт её в учёт с полученным id и сообщает, на какой день записано.
internal fun ekranSegodnyaZapisat(context: Context, baza: Baza, vybrana: MutableState<Operaciya?>, novayaOperaciya: Operaciya) {
    // dobavit runs before posle is called. Its result becomes the id of a copy, while
    // novayaOperaciya keeps its old id.
    Uchet.posle(context, novayaOperaciya.copy(id = baza.dobavit(novayaOperaciya)))
    vybrana.value = null
    Izmeneniya.otmetit()
    // den is the same in the copy, and the label is lowercased to fit mid-sentence.
    val pod = podpisDnya(novayaOperaciya.den).lowercase()
    Toast.makeText(context, "Записал на $pod", Toast.LENGTH_SHORT).show()
}
