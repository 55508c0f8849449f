/*
 * Renders the rental section of a project as Compose UI. A head project (empty roditel) works over
 * its child points, and a point works over itself alone. Bookings, duplicate pairs, ledger entries
 * and documents are loaded inside remember blocks keyed on the counter obnova, so each action that
 * changes data increments obnova to reload them and usually calls izmenilos to tell the caller.
 * The range ot..seg bounds bookings and payouts, while seg alone ends the point ledgers and the
 * monthly rent check. A long-term point shows the rent form and half-year check instead of the
 * booking list, and the document dialog at the end is driven by the dokOkno flag.
 */
package ru.valrevia.dengi

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

// Блок аренды проекта: брони, оплаты, залоги, коммуналка и документы.
@Composable
fun BlokArendy(p: Proekt, ot: LocalDate, seg: LocalDate, izmenilos: () -> Unit) {
    val context = LocalContext.current
    // Nothing displays this counter; it only serves as a remember key, so incrementing it re-runs
    // every load keyed on it.
    var obnova by remember { mutableIntStateOf(0) }    // подъём после импорта/удаления
    // A point is its own single object, while a head gathers all projects whose roditel equals its
    // uid; a new child appears only after the next increment of obnova.
    val objekty = remember(obnova) {
        if (p.roditel.isNotEmpty()) listOf(p)
        else Proekty.vse(context).filter { it.roditel == p.uid }
    }
    // Bookings run from ot through seg inclusive. A head with no children keeps the whole list;
    // otherwise each object's matches are merged, and distinctBy id keeps one copy of a booking
    // that matches more than one object.
    val broni = remember(obnova, ot) {
        val vse = Arenda.vse(context, ot = ot, doVkl = seg)
        if (p.roditel.isEmpty() && objekty.isEmpty()) vse
        else objekty.flatMap { Arenda.broniTochki(vse, it) }.distinctBy { it.id }
    }
    // Duplicate pairs are computed only for a head, so a point never shows the merge rows.
    val dubli = remember(obnova) {
        if (p.roditel.isNotEmpty()) emptyList() else Arenda.dubliTochek(objekty)
    }
    // Mode comes from the project's settings JSON and defaults to posutochno when the key is
    // absent; the chips below write it back.
    var rezhim by remember { mutableStateOf(p.nastroyki.optString("rezhim", "posutochno")) }
    // Shows the attach-document dialog that sits after the Column.
    var dokOkno by remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(top = 8.dp)) {
        if (p.roditel.isEmpty()) {
            // After the block reports a change, the caller is notified and the data reloads.
            BlokRealty { izmenilos(); obnova++ }
        }

        // покупка и привязка площадок — только у головы
        if (p.roditel.isEmpty()) {
            Row {
                // The sync runs on a plain thread, keeping its work off the UI thread, and
                // increments the reload counter when it finishes.
                OutlinedButton(onClick = {
                    Thread { RealtyCalendar.sinhr(context); izmenilos(); obnova++ }.start()
                }) { Text("⬇️ Купить RealtyCalendar (login-only)") }
                Spacer(Modifier.width(6.dp))
                TextButton(onClick = {
                    Thread {
                        // A count of zero or less shows the long hint instead of reloading.
                        val nashlis = Arenda.primenit(context)
                        // Toast needs a looper thread, so the outcome is handled on the main
                        // looper.
                        Handler(Looper.getMainLooper()).post {
                            if (nashlis > 0) {
                                izmenilos(); obnova++
                            } else Toast.makeText(context,
                                "На эту почту RealtyCalendar не нашли в 24 complete. Проверьте «Связь с площадками» или покупку по логину.",
                                Toast.LENGTH_LONG).show()
                        }
                    }.start()
                }) { Text("🔍 Найти на 24") }
            }
        }

        // дубли — похоже на одну квартиру под двумя именами
        for ((a, b) in dubli) {
            // Each pair is offered as a merge of b into a, and the confirmation text names that
            // direction.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔀 Похоже на одну квартиру: «${a.imya}» и «${b.imya}»",
                    modifier = Modifier.weight(1f), fontSize = 13.sp)
                KnopkaUdalit("Слить",
                    "«${b.imya}» в «${a.imya}»", OazisCveta.zelenyyTemnyy,
                    "Деньги, документы и напоминания перейдут в «${a.imya}», брони найдутся по обоим именам."
                ) {
                    // After the merge, the caller is notified and obnova reloads the objects and
                    // duplicate pairs.
                    Arenda.slit(context, a, b)
                    izmenilos(); obnova++
                }
            }
        }

        // режим сдачи — только у точки
        if (p.roditel.isNotEmpty()) {
            Row {
                // Each chip stores its mode in nastroyki and persists the whole settings object
                // before notifying. The local rezhim switches the form below at once, without
                // waiting for a reload.
                FilterChip(
                    selected = rezhim == "posutochno",
                    onClick = {
                        rezhim = "posutochno"
                        p.nastroyki.put("rezhim", "posutochno")
                        Proekty.zapisatNastroyki(context, p.uid, p.nastroyki)
                        izmenilos()
                    },
                    label = { Text("Посуточно") }
                )
                Spacer(Modifier.width(6.dp))
                FilterChip(
                    selected = rezhim == "dolgosrok",
                    onClick = {
                        rezhim = "dolgosrok"
                        p.nastroyki.put("rezhim", "dolgosrok")
                        Proekty.zapisatNastroyki(context, p.uid, p.nastroyki)
                        izmenilos()
                    },
                    label = { Text("На срок") }
                )
            }
        }

        if (p.roditel.isNotEmpty()) {
            // Takes every non-hidden ledger entry of this point from a fixed early start up to
            // seg, so the deposit and utility totals cover all time, not just ot.
            val moi = remember(obnova) {
                Baza.poluchit(context).zaDniKromeSkrytyh(LocalDate.of(2000, 1, 1), seg)
                    .filter { it.proekt == p.uid }
            }
            // Totals match the exact category string and direction: deposits, fines and tenant
            // utilities are income, while refunds and house bills are expenses.
            val zalogi = moi.filter { it.dohod && it.kategoriya == "Залог гостя" }.sumOf { it.summa }
            val vozvraty = moi.filter { !it.dohod && it.kategoriya == "Возврат залога" }.sumOf { it.summa }
            val shtrafy = moi.filter { it.dohod && it.kategoriya == "Штраф с гостя" }.sumOf { it.summa }
            val oplatili = moi.filter { !it.dohod && it.kategoriya == "Дом и ЖКХ" }.sumOf { it.summa }
            val ot = moi.filter { it.dohod && it.kategoriya == "Коммуналка от жильца" }.sumOf { it.summa }
            // The summary appears when any of the five totals is positive; otherwise a hint lists
            // the category names to use.
            if (zalogi + vozvraty + shtrafy + oplatili + ot > 0) {
                // The held amount is received minus refunded; for example, deposits of 5000 and
                // refunds of 2000 leave 3000 held.
                Text("🔐 Залоги гостей: получено ${Summa.tekst(zalogi)}, вернули ${Summa.tekst(vozvraty)} · держим ${Summa.tekst(zalogi - vozvraty)}", fontSize = 13.sp)
                if (shtrafy > 0) Text("⚖️ Штрафы с гостей: ${Summa.tekst(shtrafy)}", fontSize = 13.sp)
                if (oplatili + ot > 0) Text("💡 Коммуналка: оплатили ${Summa.tekst(oplatili)}" + (if (ot > 0) ", получили от жильцов ${Summa.tekst(ot)}" else ""), fontSize = 13.sp)
            } else {
                Text("Залог, штраф, коммуналку — «＋ Доход / ＋ Расход» выше (статьи «Залог гостя», «Возврат залога», «Штраф с гостя», «Дом и ЖКХ», «Коммуналка от жильца»).", color = OazisCveta.seryy, fontSize = 12.sp)
            }
        }

        // Long-term settings exist only on a point, so a head never shows this form even if its
        // stored mode is dolgosrok.
        if (rezhim == "dolgosrok" && p.roditel.isNotEmpty()) {
            // аренда хранится в копейках, в поле — рубли
            var arenda by remember { mutableStateOf((p.chislo("arenda_mes", 0L) / 100).let { if (it <= 0) "" else it.toString() }) }
            var den by remember { mutableStateOf(p.chislo("den_oplaty", 0L).let { if (it <= 0) "" else it.toString() }) }
            Row {
                OutlinedTextField(arenda, { arenda = it },
                    label = { Text("Аренда в месяц, ₽") }, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
                Spacer(Modifier.width(6.dp))
                OutlinedTextField(den, { den = it },
                    label = { Text("Число месяца") }, modifier = Modifier.width(110.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true)
            }
            // Rubles from the field are multiplied by 100 for storage. A blank, non-numeric or
            // non-positive entry gives s <= 0 and only shows the error toast.
            TextButton(onClick = {
                val s = (arenda.toLongOrNull() ?: 0L) * 100
                if (s <= 0) {
                    Toast.makeText(context, "Сумма аренды — цифрами", Toast.LENGTH_LONG).show()
                } else {
                    // The day is clamped to 1..28: 31 becomes 28, 0 becomes 1, and unreadable
                    // input falls back to 1.
                    val d = den.toLongOrNull()?.coerceIn(1L, 28L) ?: 1L
                    // Both values go into nastroyki before the single persist call, so they are
                    // saved together.
                    p.nastroyki.put("arenda_mes", s)
                    p.nastroyki.put("den_oplaty", d)
                    Proekty.zapisatNastroyki(context, p.uid, p.nastroyki)
                    izmenilos()
                    Toast.makeText(context, "Записали: ${Summa.tekst(s)} в месяц, ${d}-го числа",
                        Toast.LENGTH_LONG).show()
                }
            }) { Text("Сохранить") }

            // сверка оплаты аренды и коммуналки за последние полгода
            val s = p.chislo("arenda_mes", 0L)
            // The check reads the saved rent rather than the field, so it appears only once a
            // positive rent is stored, and unsaved edits do not affect it.
            if (s > 0) {
                val kopilka = remember(obnova) {
                    // One load covers seg minus six months through seg and serves all six months
                    // below.
                    Baza.poluchit(context).zaDniKromeSkrytyh(seg.minusMonths(6), seg)
                }
                // These are the month of seg and the five before it, newest first; for example,
                // seg in March yields March back to October.
                val poslednie = (0..5).map { YearMonth.from(seg).minusMonths(it.toLong()) }
                for (yw in poslednie) {
                    // The call gets the loaded entries, the expected rent, the payment day (1 if
                    // unset) and the month. A null result shows "not found" in the warning colour.
                    val uplachena = Arenda.oplataMesyaca(kopilka, s, p.chislo("den_oplaty", 1L).toInt(), yw)
                    // A month's utilities are this point's tenant-utility income whose day falls
                    // in that YearMonth.
                    val komm = kopilka.filter { it.dohod &&
                        it.kategoriya == "Коммуналка от жильца" && it.proekt == p.uid &&
                        YearMonth.from(it.den) == yw }.sumOf { it.summa }
                    Text("${yw.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))}: аренда " +
                            (if (uplachena != null) "✅ ${Summa.tekst(uplachena.summa)} (${podpisDnya(uplachena.den).lowercase()})" else "⚠️ не вижу") +
                            " · коммуналка " + (if (komm > 0) "✅ ${Summa.tekst(komm)}" else "—"),
                        color = if (uplachena == null) Color(0xFFC62828) else OazisCveta.tekst, fontSize = 13.sp)
                }
            }
        }

        // The booking list shows for a head in any mode, and for a point unless it is long-term.
        if (rezhim != "dolgosrok" || p.roditel.isEmpty()) {
            if (broni.isNotEmpty()) {
                // Sums the non-hidden ledger entries whose uid appears in any booking's oplataUid.
                // The search window runs from 31 days before ot to 14 days after seg, so payments
                // just outside the period are still counted.
                val oplat = remember(obnova, ot) {
                    // oplataUid is a comma-separated list; empty pieces from blank fields are
                    // dropped, and the set removes repeats.
                    val uidy = broni.flatMap { it.oplataUid.split(',') }.filter { it.isNotEmpty() }.toSet()
                    Baza.poluchit(context).zaDniKromeSkrytyh(ot.minusDays(31), seg.plusDays(14))
                        .filter { it.uid in uidy }.sumOf { it.summa }
                }
                // площадки платят пачками — по каждой брони оплату не ищем
                val cherezPloshchadki = broni.filter { it.komissiya > 0 || Arenda.ploshchadka(it.ploshchadka) != null }
                // The rest are direct bookings, the only ones later flagged for a missing payment.
                val napryamuyu = broni - cherezPloshchadki.toSet()
                val brutto = broni.sumOf { it.summa }
                val komiss = if (broni.any { it.komissiya > 0 }) " · комиссии площадок ${Summa.tekst(broni.sumOf { it.komissiya })}" else ""
                // The count in parentheses is the bookings with a linked payment, for example 3 of
                // 7.
                Text("RealtyCalendar за период: броней ${broni.size} на ${Summa.tekst(brutto)}" +
                    komiss +
                    " · пришло на счёт по броням ${Summa.tekst(oplat)} " +
                    "(${broni.count { it.oplataUid.isNotEmpty() }} из ${broni.size})",
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text("Через площадки ${cherezPloshchadki.size} (платят пачками — по каждой брони оплату не ищу), напрямую ${napryamuyu.size}. " +
                        "Залог: RealtyCalendar его в эту выгрузку не отдаёт — отмечайте «＋ Доход → Залог гостя».",
                        color = OazisCveta.seryy, fontSize = 12.sp)

                // Only the 12 latest check-ins are listed.
                for (b in broni.sortedByDescending { it.zaezd }.take(12)) {
                    // A linked payment is checked first, so a platform booking that has a payment
                    // still shows the check mark.
                    val znak = when {
                        b.oplataUid.isNotEmpty() -> "✅"
                        b in cherezPloshchadki -> "🏷"
                        else -> "⏳"
                    }
                    // On a head, each row starts with up to 18 characters of the object name.
                    val park = if (p.roditel.isEmpty()) "${b.obyekt.take(18)}: " else ""
                    val kom = if (b.komissiya > 0) " (комиссия ${Summa.tekst(b.komissiya)})" else ""
                    // Only a direct booking with no payment whose check-out is before seg is
                    // flagged; a stay that has not ended yet is not.
                    val bezOplaty = b.oplataUid.isEmpty() && b !in cherezPloshchadki && b.vyezd.isBefore(seg)
                    Text("$znak $park${podpisDnya(b.zaezd)}–${podpisDnya(b.vyezd)}, ${Summa.tekst(b.summa)}$kom" +
                            (if (bezOplaty) " — оплату на счёт не нашёл" else ""),
                        color = if (bezOplaty) Color(0xFFC62828) else OazisCveta.tekst, fontSize = 12.sp)
                }
                // сводка по площадкам и месяцам: брони против выплат
                val svodka = remember(obnova, ot) {
                    // Bookings are passed together with the ledger entries from ot through the day
                    // after seg; each resulting row carries a name, a month, a bookings total and
                    // a payouts total.
                    Arenda.ploshchadkiPoMesyacam(broni,
                        Baza.poluchit(context).zaDniKromeSkrytyh(ot, seg.plusDays(1)))
                }
                if (svodka.isNotEmpty()) {
                    Text("Площадки: брони ↔ выплаты", fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 4.dp))
                    // At most 12 rows are shown.
                    for (z in svodka.take(12)) {
                        val m = z.mesyac.month.getDisplayName(TextStyle.SHORT_STANDALONE, Locale("ru"))
                        // The percentage uses integer arithmetic, so bookings of 10000 and payouts
                        // of 8500 show 85 %. It is omitted when bookings are zero, which avoids
                        // dividing by zero.
                        Text("${z.imya} · $m: брони ${Summa.tekst(z.broni)} → пришло ${Summa.tekst(z.vyplaty)}" +
                                (if (z.broni > 0) " (${z.vyplaty * 100 / z.broni} %)" else ""), fontSize = 12.sp)
                    }
                    Text("Разница — комиссии площадок и выплаты, которые ещё не пришли.",
                        color = OazisCveta.seryy, fontSize = 11.sp)
                }
            } else {
                Text("Броней нет: загрузите выгрузку RealtyCalendar или PMS («Проекты и ИП → Сезон → Загрузить»).", color = OazisCveta.seryy, fontSize = 12.sp)
            }
        }

        // документы объекта
        val docs = remember(obnova) { Arenda.dokumenty(context, p.uid) }
        Text("📄 Документы", fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        for (d in docs) Row(verticalAlignment = Alignment.CenterVertically) {
            // An expiry date, when present, is appended as day.month.year with a two-digit month.
            Text(d.imya + (d.srokDo?.let { " · до ${it.dayOfMonth}.${"%02d".format(it.monthValue)}.${it.year}" } ?: ""), modifier = Modifier.weight(1f), fontSize = 13.sp)
            // Any exception from opening the file becomes a short toast.
            TextButton(onClick = {
                try { Arenda.otkryt(context, d) } catch (e: Exception) { Toast.makeText(context, "Нечем открыть файл", Toast.LENGTH_SHORT).show() }
            }) { Text("📄") }
            // Deleting increments obnova so the document list reloads.
            KnopkaUdalit("✕", "документ «${d.imya}»", OazisCveta.seryy) { Arenda.udalitDokument(context, d); obnova++ }
        }
        OutlinedButton(onClick = { dokOkno = true }) { Text("📎 Прикрепить документ") }
    }
    // The dialog sits outside the Column, and its fields keep their values only while dokOkno
    // stays true.
    if (dokOkno) {
        var imyaDoka by remember { mutableStateOf("Договор аренды") }
        var srok by remember { mutableStateOf("") }
        // OpenDocument returns null when the picker is cancelled; nothing happens then, and the
        // dialog stays open.
        val vybrat = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // срок из текста вида «до dd.mm.yyyy»
                val iso = Regex("""(\d{1,2})\.(\d{1,2})\.(\d{4})""").find(srok)?.let {
                    // The groups are day, month and year from the first match anywhere in the
                    // text. An impossible date makes LocalDate.of throw, and runCatching turns
                    // that into no expiry.
                    runCatching { LocalDate.of(it.groupValues[3].toInt(), it.groupValues[2].toInt(), it.groupValues[1].toInt()) }.getOrNull()
                }
                // Saving runs on a background thread, then reloads the list and closes the dialog.
                Thread { Arenda.dobavitDokument(context, p.uid, uri, imyaDoka, iso); obnova++; dokOkno = false }.start()
            }
        }
        AlertDialog(
            onDismissRequest = { dokOkno = false },
            confirmButton = { TextButton(onClick = { vybrat.launch(arrayOf("*/*")) }) { Text("Выбрать файл") } },
            dismissButton = { TextButton(onClick = { dokOkno = false }) { Text("Отмена") } },
            title = { Text("Документ · ${p.imya}") },
            text = {
                Column {
                    OutlinedTextField(imyaDoka, { imyaDoka = it }, label = { Text("Что за документ") }, singleLine = true)
                    OutlinedTextField(srok, { srok = it }, label = { Text("Срок действия, например «до 31.12.2026»") }, singleLine = true)
                    Text("Напомню за 30 и 7 дней до конца.", color = OazisCveta.seryy, fontSize = 12.sp)
                }
            }
        )
    }
}
