/*
 * Composable screen for one month that loads its operations from the database, filters and totals
 * them for the chosen view mode, and shows them in one scrolling list. The list holds a mode
 * switch, a month header, an income and expense summary, expense groups, then day headers with
 * their operation rows. Data is reread when obnovilosIndeks or the selected month changes.
 * Nullable state values decide which dialog is drawn over the list, and edits or deletes go to the
 * database before Izmeneniya.otmetit() is called.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.YearMonth

// ---------- ЭКРАН МЕСЯЦА ----------

/**
 * Экран месяца: итоги и операции за выбранный месяц.
 */
@Composable
fun EkranMesyac(
    obnovilosIndeks: Int,
    naVybrannyjDen: (String) -> Unit = {},
    zvezdaMesyac: YearMonth = YearMonth.now()
) {
    val context = LocalContext.current
    // remember keeps one database handle across recompositions instead of fetching it on each one.
    val baza = remember { Baza.poluchit(context) }
    // zvezdaMesyac only seeds this state, because remember has no key, so later changes to that
    // argument do not reset the shown month.
    var mesyac by remember { mutableStateOf(zvezdaMesyac) }

    // Режим обзора: для бизнес-пользователя вне режима бизнеса — только Личное;
    // в остальных случаях — последний выбор.
    val tolkoLichnoe = remember { Prilozhenie.biznesEst(context) && !Prilozhenie.vnutri(context) }
    // When tolkoLichnoe is true the mode is fixed to LICHNOE and the switch is never shown, so it
    // cannot be changed.
    var ekranVzglyad by remember {
        mutableStateOf(if (tolkoLichnoe) Itogi.Vzglyad.LICHNOE else Itogi.vybrannyy(context))
    }
    // Операции месяца без учёта режима обзора.
    val vseOperaciiDni = remember(obnovilosIndeks, mesyac) { baza.zaDni(mesyac.atDay(1), mesyac.atEndOfMonth()) }
    // Списки дней и итоги с учётом выбранного режима.
    val dnyMesyaca = remember(vseOperaciiDni, ekranVzglyad) { Itogi.otobrat(vseOperaciiDni, ekranVzglyad).groupBy { it.den }.toList() }
    // Day lists and totals use the same keys, so both always come from the same operations and
    // mode.
    val itogi = remember(vseOperaciiDni, ekranVzglyad) { Itogi.poschitat(vseOperaciiDni, ekranVzglyad) }
    val dohody = itogi.dohody
    val rashody = itogi.rashody
    // Что показать поверх экрана: выбранная категория, редактируемая операция, окно лимита категории.
    var vybrannayaKategoriya by remember { mutableStateOf<String?>(null) }
    var oknoOperacii by remember { mutableStateOf<Operaciya?>(null) }
    var oknoLimita by remember { mutableStateOf<String?>(null) }
    // Limits are reread only when obnovilosIndeks changes, not when the month changes.
    val limity = remember(obnovilosIndeks) { Limity.vse(context) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp)
    ) {
        // Переключатель режима и заголовок месяца прокручиваются вместе со списком.
        if (!tolkoLichnoe) {
            item(key = "rezhim_obzora") {
                RezhimObzora(vybrannyj = ekranVzglyad, naIzmenenie = { ekranVzglyad = it }, modifier = Modifier.padding(bottom = 8.dp))
            }
        }
        item(key = "zagolovok_mesyaca") { ZagolovokMesyaca(mesyac, { mesyac = it }, modifier = Modifier.padding(bottom = 8.dp)) }
        item(key = "slepok") {
            BlokSlepok(dohody, rashody)
        }
        item(key = "blok_grupp") {
            GruppyRashodov(
                itogi = itogi,
                limity = limity,
                raskrytaya = vybrannayaKategoriya,
                naRaskrytie = { vybrannayaKategoriya = it },
                naLimit = { oknoLimita = it })
        }
        // Дерево трат по группам и подкатегориям с поиском; операция открывается для правки.
        item(key = "derevo") { DerevoGrupp(dnyMesyaca.flatMap { it.second }) { oknoOperacii = it } }
        // Compose item keys must be unique in the list, and the epoch day number gives one key per
        // date.
        items(dnyMesyaca, key = { it.first.toEpochDay() }) { (den, operacii) ->
            ZagolovokDnya(podpisDnya(den), operacii.filter { !it.dohod }.sumOf { it.summa })
            for (operaciya in operacii) {
                OperaciyaStroka(operaciya, modifier = Modifier.padding(start = 16.dp), naNazhatie = { oknoOperacii = operaciya })
            }
        }
    }

    // Each of the close, save and delete callbacks sets oknoOperacii back to null, which removes
    // the dialog.
    oknoOperacii?.let { operaciya ->
        OknoOperacii(
            operaciya,
            false,
            { oknoOperacii = null },
            { izmenennaya ->
                baza.izmenit(izmenennaya); oknoOperacii = null; Izmeneniya.otmetit()
            },
            { baza.udalit(operaciya.id); oknoOperacii = null; Izmeneniya.otmetit() }
        )
    }
    // The dialog receives only a close callback, which clears oknoLimita.
    oknoLimita?.let { kategoriya ->
        OknoLimita(kategoriya, { oknoLimita = null })
    }
}
