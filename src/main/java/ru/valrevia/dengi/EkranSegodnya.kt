/*
 * Builds the "Today" tab, reading the feed, pending and hidden records, the balance picture, the
 * budget calculation, receipt uids and project names from storage, each remembered against the
 * nomer change mark. The list builder gets all these values plus the shared state holders, and the
 * editor dialogs below follow those holders: a non-null novayaRuchnaya or pravim, or a
 * pravimChernovik index inside chernoviki, opens the matching OknoOperacii. Saving an edited
 * record calls Izmeneniya.otmetit after the write.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Вкладка «Сегодня»: список ekranSegodnyaSpisok и окна записи. nomer — отметка изменений
 * (Izmeneniya.nomer): при её смене данные перечитываются из базы.
 */
@Composable
fun EkranSegodnya(nomer: Int) {
    val c = LocalContext.current
    // Remembered, so Baza.poluchit runs once while this screen stays in composition.
    val baza = remember { Baza.poluchit(c) }
    // Read again on every recomposition, while denVvoda below keeps the date from the first
    // composition.
    val segodnya = LocalDate.now()

    // Length of the feed window in days; it is a key of operacii, so changing it re-reads the
    // feed.
    val dneyLenty = remember { mutableIntStateOf(31) }
    val obnovitScheta = remember { mutableIntStateOf(0) }
    val okno = remember { mutableStateOf(false) }
    val pokazatSkrytye = remember { mutableStateOf(false) }
    val denVvoda = remember { mutableStateOf(segodnya) }
    val novayaRuchnaya = remember { mutableStateOf<Operaciya?>(null) }
    val pravim = remember { mutableStateOf<Operaciya?>(null) }
    // -1 means no draft is open, and any index outside chernoviki also opens nothing because
    // getOrNull returns null.
    val pravimChernovik = remember { mutableStateOf(-1) }
    val otvetNaVopros = remember { mutableStateOf("") }
    val nePonyal = remember { mutableStateOf("") }
    val chernoviki = remember { mutableStateOf(emptyList<Chernovik>()) }
    val otmena = remember { mutableStateOf<Operaciya?>(null) }
    val varianty = remember { mutableStateOf(emptyList<String>()) }

    val operacii = remember(nomer, dneyLenty.intValue) {
        baza.lenta(segodnya.minusDays(dneyLenty.intValue.toLong()), segodnya)
    }
    val ozhidayut = remember(nomer) { baza.ozhidayut() }
    // pokazatSkrytye only acts as a key here, so toggling it forces a fresh read of the hidden
    // records.
    val skrytye = remember(nomer, pokazatSkrytye.value) { baza.skrytye() }
    // Bumping obnovitScheta re-reads kartina and raschet without waiting for a nomer change.
    val kartina = remember(nomer, obnovitScheta.intValue) { Ostatki.kartina(c) }
    val raschet = remember(nomer, obnovitScheta.intValue) {
        // The budget period comes from the salary days, and only operations from that period's
        // start up to today are counted.
        val dni = Nastroyki.dniZarplaty(c)
        val period = Byudzhet.period(segodnya, dni)
        Byudzhet.poschitat(baza.zaDni(period.nachalo, segodnya), segodnya, dni,
            Nastroyki.dohodPlan(c), Nastroyki.kopit(c))
    }
    val sChekom = remember(nomer) { Cheki.uidySChekom(c) }
    val imenaProektov = remember(nomer) { Proekty.vse(c).associate { it.uid to it.imya } }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ekranSegodnyaSpisok(operacii, skrytye, kartina, raschet, okno, obnovitScheta, c, nomer,
            ozhidayut, pravim, baza, denVvoda, novayaRuchnaya, otvetNaVopros, nePonyal, chernoviki,
            otmena, varianty, segodnya, pravimChernovik, sChekom, imenaProektov, dneyLenty,
            pokazatSkrytye)
    }

    // Новая запись кнопками «Расход» / «Доход».
    novayaRuchnaya.value?.let { o ->
        OknoOperacii(o, novaya = true, onZakryt = { novayaRuchnaya.value = null },
            onSokhranit = { ekranSegodnyaZapisat(c, baza, novayaRuchnaya, it) },
            onUdalit = { novayaRuchnaya.value = null })
    }

    // Нажатая строка ленты или «Проверьте»: запись из банка при сохранении подтверждается.
    pravim.value?.let { o ->
        OknoOperacii(o, novaya = false, onZakryt = { pravim.value = null },
            onSokhranit = { nov ->
                if (o.sostoyanie == "podtverdit") {
                    // A bank record awaiting confirmation is confirmed with the edited values, and
                    // its notification is removed by the old record's id.
                    baza.podtverdit(nov)
                    Uvedomleniya.ubrat(c, o.id)
                    Uchet.posle(c, nov)
                } else baza.izmenit(nov)
                if (nov.koshelek != o.koshelek) Koshelek.smenil(c, nov)
                pravim.value = null
                Izmeneniya.otmetit()
            },
            onUdalit = { ekranSegodnyaUdalit(false, baza, o, c, pravim) })
    }

    // Правка черновика «Проверьте и запишите» по его месту в списке.
    val i = pravimChernovik.value
    // On save only the draft at index i is replaced, and istochnik and proekt keep the draft's own
    // values because copy leaves them out.
    chernoviki.value.getOrNull(i)?.let { ch ->
        OknoOperacii(
            Operaciya(summa = ch.summa, dohod = ch.dohod, kategoriya = ch.kategoriya,
                opisanie = ch.opisanie, den = ch.den, istochnik = ch.istochnik,
                koshelek = ch.koshelek, proekt = ch.proekt),
            novaya = true, onZakryt = { pravimChernovik.value = -1 },
            onSokhranit = { o ->
                chernoviki.value = chernoviki.value.mapIndexed { j, d ->
                    if (j == i) d.copy(summa = o.summa, dohod = o.dohod, kategoriya = o.kategoriya,
                        opisanie = o.opisanie, den = o.den, koshelek = o.koshelek) else d
                }
                pravimChernovik.value = -1
            },
            onUdalit = { pravimChernovik.value = -1 })
    }
}
