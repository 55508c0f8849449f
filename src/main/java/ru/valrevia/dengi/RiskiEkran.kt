/*
 * Shows a scrollable list of obligations read through Riski and a dialog for editing a single one.
 * Records come from Riski.vse and pass through Riski.plan with the lavina flag and today's date;
 * each entry in the returned list becomes a card. Tapping a card stores it in otkrytoOkno, which
 * opens OknoObyazatelstva. On save or delete, that dialog writes through Riski and increments
 * versiya. Because versiya is a key of the remember calls, the lists are then read again. Dates
 * travel between records and text fields as DD.MM.YYYY text via dataTekst and izTeksta.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Formats a date as DD.MM.YYYY, with day and month zero-padded to two digits; null becomes a dash.
 */
internal fun dataTekst(d: LocalDate?): String =
    if (d == null) "—" else "%02d.%02d.%d".format(d.dayOfMonth, d.monthValue, d.year)

/**
 * Parses the DD.MM.YYYY text written by dataTekst. find takes the first match anywhere in the
 * string, so surrounding text is ignored. Empty or unmatched input returns null, and so does an
 * impossible day or month, because LocalDate.of throws and runCatching turns that into null.
 */
private fun izTeksta(s: String): LocalDate? {
    val m = Regex("""(\d{1,2})\.(\d{1,2})\.(\d{4})""").find(s.trim()) ?: return null
    return runCatching {
        LocalDate.of(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt())
    }.getOrNull()
}

/** Общая карта рисков + ближайшие события + открытие долга. */
@Composable
fun EkranRiskov(ekranIndex: Int) {
    // Context is read once here and passed to every Riski call, the header, the cards and the
    // template dialog.
    val kontext = LocalContext.current
    // Read on every recomposition, so day-based values follow the current date.
    val segodnya = LocalDate.now()
    // Bumped after each save or delete. It invalidates the two remember blocks below, so the list
    // and the events are read again.
    var versiya by remember { mutableIntStateOf(0) }
    // Also keyed on ekranIndex, so a change of that index triggers a fresh read.
    val obyazatelstva = remember(versiya, ekranIndex) { Riski.vse(kontext) }
    // Asks Riski.sobytiya for events, passing 5 as the limit argument.
    val sobytiya = remember(versiya, ekranIndex) { Riski.sobytiya(kontext, 5) }
    // Shared with the header, which can flip it; the flip recomposes this screen and changes the
    // plan.
    val lavina = remember { mutableStateOf(true) }
    // A non-null value is the obligation whose edit dialog is open; null means no dialog.
    val otkrytoOkno = remember { mutableStateOf<Obyazatelstvo?>(null) }
    // The cards fill this with ready text to show the template dialog; null hides it.
    val shablon = remember { mutableStateOf<String?>(null) }
    // Not remembered, so the plan is rebuilt on every recomposition, including each toggle of
    // lavina.
    val plan = Riski.plan(obyazatelstva, lavina.value, segodnya)

    // Всё — в один прокручиваемый список.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
    ) {
        // шапка: итог, арест счёта ИП, события взыскания, лавина/снежный ком, добавить долг
        item { EkranRiskovItem(obyazatelstva, kontext, sobytiya, segodnya, lavina, otkrytoOkno) }

        // id is the lazy-list key, so ids in plan must be unique, because Compose rejects
        // duplicate keys.
        items(plan, key = { it.id }) { o ->
            // Карточка обязательства: тап открывает окно правки.
            Card(
                onClick = { otkrytoOkno.value = o },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
            ) {
                // The overdue amount is worked out per card for today and passed in with the whole
                // plan.
                EkranRiskovCardContent(Riski.nabezhalo(o, segodnya), o, segodnya, plan, kontext, shablon)
            }
        }
        // кредиты: платёж в месяц и напоминание о дне платежа
        item { KreditLazyItem(versiya) }
        // Trailing space after the last item.
        item {
            Spacer(Modifier.height(24.dp))
        } // список рисков
    } // LazyColumn

    // Cancel only clears the selection. Save and delete also bump versiya so the data reloads. The
    // dialog's state is created fresh each time it opens.
    otkrytoOkno.value?.let { o ->
        OknoObyazatelstva(o, { otkrytoOkno.value = null }) {
            otkrytoOkno.value = null
            versiya++
        }
    }

    // Готовый текст: можно скопировать или отправить.
    shablon.value?.let { tekst ->
        AlertDialog(
            onDismissRequest = { shablon.value = null },
            title = { Text("Шаблон") },
            text = {
                Text(tekst, Modifier.verticalScroll(rememberScrollState()), fontSize = 12.sp)
            },
            confirmButton = {
                TextButton({ skopirovat(kontext, tekst) }) { Text(
                    "Скопировать") }
            },
            dismissButton = {
                TextButton(
                    {
                        // Sharing closes the dialog afterwards; copying leaves it open.
                        podelitsyaTekstom(kontext, tekst)
                        shablon.value = null
                    },
                ) { Text("Поделиться") }
            },
        )
    }
}

/**
 * Edits one obligation in a dialog. Each field is copied into local text state; zero amounts and
 * missing dates start as empty text. On save, texts are parsed back: commas become dots so either
 * decimal mark works, unparseable numbers become 0.0, and unparseable dates become null. The
 * record is then built with o.copy, which keeps its id, passed to Riski.zapisat, and sohraneno is
 * called. An id of 0 marks a record that was never saved: the title reads "Новый долг" and there
 * is no delete button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OknoObyazatelstva(o: Obyazatelstvo, zakryt: () -> Unit, sohraneno: () -> Unit) {
    val kontext = LocalContext.current
    var imya by remember { mutableStateOf(o.imya) }
    var tip by remember { mutableStateOf(o.tip) }
    var stad by remember { mutableStateOf(o.stadiya) }
    // summa is in kopecks, as the ×100 on save shows. It is shown as rubles with kopecks,
    // e.g. 12345 is shown as "123,45".
    var summa by remember { mutableStateOf(if (o.summa > 0) poleIzSummy(o.summa) else "") }
    // Zero is shown as an empty field, and an empty field is saved back as 0.0.
    var proc by remember { mutableStateOf(if (o.procent > 0) o.procent.toString() else "") }
    var neust by remember { mutableStateOf(if (o.neustoyka > 0) o.neustoyka.toString() else "") }
    // Missing dates become empty text rather than the dash dataTekst would print.
    var pros by remember { mutableStateOf(o.prosrochkaS?.let { dataTekst(it) } ?: "") }
    var prizn by remember { mutableStateOf(o.priznanie?.let { dataTekst(it) } ?: "") }
    var prikaz by remember { mutableStateOf(o.prikazPoluchen?.let { dataTekst(it) } ?: "") }
    var nomer by remember { mutableStateOf(o.nomerIp) }

    AlertDialog(onDismissRequest = zakryt, title = {
        Text(if (o.id == 0L) "Новый долг" else o.imya)
    }, text = {
        // Поля не помещаются на маленьком экране — всё окно прокручивается целиком.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            OutlinedTextField(imya, { imya = it }, label = { Text("Кому") }, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TipButtons(tip) { tip = it }
            }
            OutlinedTextField(
                summa, { summa = it }, label = { Text("Сумма долга, ₽ (необязательно)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // These fields appear only for type codes beginning with "kredit". When hidden, they
            // keep their text and are still written on save.
            if (tip.startsWith("kredit")) {
                OutlinedTextField(
                    proc, { proc = it },
                    label = { Text("Процент за просрочку, %/день (напр. 0,1) — увидишь молчаливый рост") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                OutlinedTextField(
                    neust, { neust = it },
                    label = { Text("Неустойка по кредитке, %/день — её никакой калькулятор не считает") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            OutlinedTextField(
                pros, { pros = it },
                label = { Text("Первый просроченный платёж (ДД.ММ.ГГГГ, необязательно)") },
                singleLine = true,
            )
            Text("Стадия", color = OazisCveta.seryy, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                StadiyaButtons(stad) { stad = it }
            }
            OutlinedTextField(
                prizn, { prizn = it },
                label = { Text("Дата последнего письменного признания долга (ДД.ММ.ГГГГ, открывает 3 года)") },
                singleLine = true,
            )
            // Shown only for the "prikaz" stage. Like the fields below, its text is still saved
            // when the stage changes.
            if (stad == "prikaz") {
                OutlinedTextField(
                    prikaz, { prikaz = it },
                    label = { Text("Дата получения приказа (ДД.ММ.ГГГГ) — срок опротестовать") },
                    singleLine = true,
                )
            }
            if (stad == "fssp") {
                OutlinedTextField(
                    nomer, { nomer = it },
                    label = { Text("Номер исполнительного производства") }, singleLine = true,
                )
            }
        }
    }, confirmButton = {
        TextButton({
            // Blank text becomes zero, e.g. "123,45" is read as 123.45 rubles before
            // Summa.izRubley converts it.
            Riski.zapisat(
                kontext,
                o.copy(
                    imya = imya.trim(),
                    tip = tip,
                    stadiya = stad,
                    summa = (summa.trim().replace(',', '.').toDoubleOrNull() ?: 0.0).let { Summa.izRubley(it) },
                    procent = proc.trim().replace(',', '.').toDoubleOrNull() ?: 0.0,
                    neustoyka = neust.trim().replace(',', '.').toDoubleOrNull() ?: 0.0,
                    prosrochkaS = izTeksta(pros),
                    priznanie = izTeksta(prizn),
                    prikazPoluchen = izTeksta(prikaz),
                    nomerIp = nomer.trim(),
                ),
            )
            // The caller closes the dialog and bumps versiya, which reloads the list.
            sohraneno()
        }) { Text("Сохранить") }
    }, dismissButton = {
        Row {
            if (o.id != 0L) {
                KnopkaUdalit(
                    "Удалить",
                    "«${o.imya}»",
                    OazisCveta.seryy,
                ) {
                    // Delete goes through the same sohraneno path, so the list refreshes exactly
                    // as it does after a save.
                    Riski.udalit(kontext, o.id)
                    sohraneno()
                }
            }
            TextButton(zakryt) { Text("Отмена") }
        }
    })
}

/** Чипы вида обязательства: код из [Riski.TIPY], выбранный подсвечен. */
@Composable
private fun TipButtons(vybran: String, vybrat: (String) -> Unit) {
    // Selection is plain code equality, so a tip code absent from TIPY leaves no chip highlighted.
    for ((kod, nazvanie) in Riski.TIPY) FilterChip(
        selected = vybran == kod, onClick = { vybrat(kod) }, label = { Text(nazvanie) },
    )
}

/** Чипы стадии взыскания: код из [Riski.STADII], выбранный подсвечен. */
@Composable
private fun StadiyaButtons(vybran: String, vybrat: (String) -> Unit) {
    // The same rule applies to stages: only a code that equals one in STADII is highlighted.
    for ((kod, nazvanie) in Riski.STADII) FilterChip(
        selected = vybran == kod, onClick = { vybrat(kod) }, label = { Text(nazvanie) },
    )
}
