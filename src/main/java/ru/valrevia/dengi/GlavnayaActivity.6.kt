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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Содержимое списка главного экрана: шапка с остатками и панелями, затем записи по дням,
// в конце - полный список записей, если он развёрнут.
private fun LazyListScope.ekranSegodnyaSpisok(operacii: List<Operaciya>, spisokBaza: List<Operaciya>, s: Ostatki.Kartina, raschet: Raschet, otkryt: MutableState<Boolean>, incomingShare: MutableIntState, context: Context, schetchik: Int, vseSchet: List<String>, vybrana: MutableState<Operaciya?>, baza: Baza, vybTolko: MutableState<Boolean>, raschetDiapazona: MutableState<Boolean>, tekst: MutableState<String>, soobshchenie: MutableState<String>, cheki: MutableState<List<Chernovik>>, tolkoCheki: MutableState<Boolean>, imenaKontragentov: MutableState<List<String>>, vybranaData: LocalDate, dataVybirat: MutableState<LocalDate?>, skrytye: Set<String>, nazvaniyaIdSpecA: Map<String, String>, svernutyeDni: MutableIntState, pokazatVse: MutableState<Boolean>): Unit {

    // Остаток по счетам.
    item { EkranKartina(kartina = s, raschet = raschet, otkryt = otkryt, sessionId = incomingShare) }

    // Every block from here to the receipts list is always added, in this fixed order, so it
    // always comes before the optional blocks and the days.
    item { EkranPodskazka(context = context, otkryt = otkryt) }

    item { EkranSchetchik(schetchik = schetchik) }

    item { EkranKnopki(vseSchet = vseSchet, vybrana = vybrana) }

    item { EkranChekiZagolovok() }

    item { EkranRazdelitel(schetchik = schetchik) }

    item { EkranItogi(schetchik = schetchik) }

    item { EkranSvodka(schetchik = schetchik) }

    item { EkranFiltr(schetchik = schetchik) }

    item { EkranPanel(context = context, baza = baza, raschet = raschet, vybTolko = vybTolko, raschetDiapazona = raschetDiapazona, tekst = tekst, soobshchenie = soobshchenie, cheki = cheki, tolkoCheki = tolkoCheki, imenaKontragentov = imenaKontragentov) }

    item { EkranChekiSpisok(cheki = cheki) }

    // Блоки ниже показываются, только если им есть что показать.
    if (tekst.value.length > 0)
        // Each condition is read while the list content is built. A block appears once its state
        // is non-empty and is left out once that state is cleared.
        item { EkranTekst(tekst = tekst, tolkoCheki = tolkoCheki, baza = baza) }
    if (soobshchenie.value.length > 0)
        item { EkranSoobshchenie(soobshchenie = soobshchenie) }
    if (imenaKontragentov.value.isNotEmpty())
        item { EkranImena(imenaKontragentov = imenaKontragentov, context = context, baza = baza, raschet = raschet, soobshchenie = soobshchenie, tekst = tekst, cheki = cheki, tolkoCheki = tolkoCheki, vybTolko = vybTolko) }
    if (cheki.value.isNotEmpty()) item { EkranChernovikiSpisok(cheki = cheki, vybranaData = vybranaData, dataVybirat = dataVybirat, baza = baza, context = context) }

    // Записи, сгруппированные по дням в порядке списка.
    val doDnya = operacii.groupBy { it.den }
    // With no records the days loop adds nothing, so this placeholder stands in for the days, and
    // the trailing blocks still follow it.
    if (doDnya.isEmpty()) item { Text("Нет операций.", Modifier.padding(16.dp, 6.dp), fontSize = 14.sp) }
    // groupBy keeps the order in which each day first appears in operacii, so days are not sorted.
    // Records of one day are gathered into one block even if they were not adjacent.
    for ((etotDen, voDnya) in doDnya) {
            // Каждый день - свой блок со своим ключом.
            item(key = "den-$etotDen") { EkranDen(etotDen = etotDen, vybranaData = vybranaData, voDnya = voDnya, skrytye = skrytye, nazvaniyaIdSpecA = nazvaniyaIdSpecA, vybrana = vybrana) }
    }
    item { EkranSvernut(svernutyeDni = svernutyeDni) }
    item { EkranBolshe(pokazatVse = pokazatVse, spisokBaza = spisokBaza) }
    // Развёрнутый список: не больше 300 записей.
    if (pokazatVse.value) {
        // The s prefix keeps these keys apart from the den- day keys. Ids in spisokBaza must be
        // unique, because a lazy list rejects repeated keys. With 450 records only the first 300
        // are shown.
        items(spisokBaza.take(300), key = { "s" + it.id }) { o ->
            EkranSvernutyeOperacii(o = o, vybranaData = vybranaData, vybrana = vybrana)
        }
    }
    item { EkranObnovit() }
}

// Удалить или скрыть выбранную запись.
private fun ekranSegodnyaUdalit(tiho: Boolean, baza: Baza, v: Operaciya, context: Context, vybrana: MutableState<Operaciya?>) {
    // tiho chooses hiding over deletion, and the same flag chooses the Toast text, so the message
    // matches the action.
    if (tiho) baza.skryt(v.id) else baza.udalit(v.id)
    // Напоминание снимается и при удалении, и при скрытии.
    Uvedomleniya.ubrat(context, v.id)
    vybrana.value = null
    Izmeneniya.otmetit()
    Toast.makeText(context, if (tiho) "Не учитываю" else "Удалено", Toast.LENGTH_SHORT).show()
}

// Сохраняет новую операцию, отдаёт её в учёт с полученным id и сообщает, на какой день записано.
private fun ekranSegodnyaZapisat(context: Context, baza: Baza, vybrana: MutableState<Operaciya?>, noviyaOperaciya: Operaciya) {
    // dobavit runs before posle is called. Its result becomes the id of a copy, while
    // noviyaOperaciya keeps its old id.
    Uchet.posle(context, noviyaOperaciya.copy(id = baza.dobavit(noviyaOperaciya)))
    vybrana.value = null
    Izmeneniya.otmetit()
    // den is the same in the copy, and the label is lowercased to fit mid-sentence.
    val pod = podpisDnya(noviyaOperaciya.den).lowercase()
    Toast.makeText(context, "Записал на $pod", Toast.LENGTH_SHORT).show()
}
