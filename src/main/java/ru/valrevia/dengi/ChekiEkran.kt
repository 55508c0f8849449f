/*
 * Compose screens for receipts and mail imports: a receipt block under an expense, a dialog for a
 * single receipt, and the mail and bank-token settings sections. Screen state lives in remember
 * holders. Slow work (photo recognition, mailbox and bank requests) runs on a plain Thread and
 * posts its result back through a main-looper Handler. Lists are read inside remember blocks keyed
 * by an integer counter, so bumping the counter after any change makes the next composition
 * re-read them from Cheki or PochtaVsya.
 */
package ru.valrevia.dengi

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File

// Чеки: блок чека у траты (фото, картинка с телефона, подбор из загруженных), окно чека
// и разделы «Чеки из почты», «Т-Бизнес» и «Вся почта».

@Composable
fun BlokCheka(o: Operaciya) {
    val ctx = LocalContext.current
    // The early return comes before any remember call, so operations with an empty uid and income
    // operations never get a receipt block at all.
    if (o.uid.isEmpty() || o.dohod) return
    // n is only a refresh counter: bumping it changes the key below, and Cheki.vse runs again on
    // the next composition.
    var n by remember { mutableIntStateOf(0) }
    val cheki = remember(n) { Cheki.vse(ctx, o.uid) }
    // The photo Uri is kept with rememberSaveable because the camera app can cause the activity to
    // be recreated, and the TakePicture callback still needs the Uri afterwards.
    var fotoZam by rememberSaveable { mutableStateOf<Uri?>(null) }
    var otkryt by remember { mutableStateOf<ChekZapis?>(null) }
    var vybor by remember { mutableStateOf(false) }

    // Recognition runs off the main thread and any Throwable is swallowed; n is posted back to the
    // main looper either way, so the list reloads whether or not a receipt was stored.
    fun prinyat(u: Uri) { Thread {
        try { Cheki.izFoto(ctx, u, o) } catch (e: Throwable) { }
        android.os.Handler(android.os.Looper.getMainLooper()).post { n++ }
    }.start() }

    // TakePicture writes into the Uri it was launched with and reports only success, so the stored
    // fotoZam is reused as the image source.
    val cam = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) fotoZam?.let{prinyat(it)} }
    // GetContent returns null when the user backs out, and then nothing is processed.
    val gal = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u -> u?.let{prinyat(it)} }

    Text("🧾 Чек", color = OazisCveta.seryy, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    for (ch in cheki) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the source "pochta" gets the mail icon; every other source is shown as a photo.
            val znachok = if (ch.istochnik == "pochta") "📧 " else "📷 "
            // The podskazka suffix appears only when Cheki.podskazka returns non-null.
            Text(znachok + (ch.magazin.ifEmpty { "чек" }) + " · " + Summa.tekst(ch.summa) + (Cheki.podskazka(ch)?.let{" · похоже на $it"} ?: ""),
                modifier = Modifier.weight(1f), fontSize = 13.sp)
            TextButton(onClick = { otkryt = ch }) { Text("Распознано") }
        }
    }
    // Добавить чек: снять фото, выбрать готовую картинку, или подобрать из загруженных
    Row(verticalAlignment = Alignment.Top) {
        TextButton(onClick = { vybor = true }) { Text("＋ из загруженных") }
        // Every shot goes to the same cache file, so a new photo overwrites the previous one; a
        // failed launch, for example with no camera app, is silently ignored.
        TextButton(onClick = {
            val dir = File(ctx.cacheDir, "foto").apply { mkdirs() }
            val f = File(dir, "chek-k-trate.jpg")
            val u = FileProvider.getUriForFile(ctx, Prilozhenie.fayly(ctx), f)
            fotoZam = u; try { cam.launch(u) } catch (e: Exception) { }
        }) { Text("📷 снять чек") }
        TextButton(onClick = { gal.launch("image/*") }) { Text("🖼 картинка с телефона") }
    }
    // Closing only clears otkryt, while a change inside the dialog also bumps n so the block
    // reloads.
    otkryt?.let { ch -> OknoCheka(ch, { otkryt = null }, { otkryt = null; n++ }) }
    if (vybor) {
        // The picker's select callback attaches the chosen id to this operation and refreshes, but
        // only the second callback clears vybor.
        OknoPodbora(o.summa, o.den, true, { id -> Cheki.prikrepit(ctx, id.toLong(), o.uid); n++ }, { vybor = false })
    }
}

/**
 * Dialog for one receipt record; zakryt only dismisses, while izmenilos is called after detach,
 * attach or delete so the caller can close it and reload its list.
 */
@Composable
fun OknoCheka(ch: ChekZapis, zakryt: () -> Unit, izmenilos: () -> Unit) {
    val c = LocalContext.current
    // Картинка чека: уменьшается при декодировании, ошибки чтения не роняют окно
    val kartinka = remember(ch.fayl) {
        // Only .jpg files are decoded; inSampleSize 4 scales each side by a quarter, e.g.
        // 4000×3000 becomes 1000×750, one sixteenth of the pixels; a null decode or exception
        // leaves no picture.
        if (!ch.fayl.endsWith(".jpg")) null else try {
            val opt = android.graphics.BitmapFactory.Options(); opt.inSampleSize = 4
            android.graphics.BitmapFactory.decodeFile(ch.fayl, opt)?.asImageBitmap()
        } catch (e: Throwable) { null }
    }
    // Текст чека из .txt-файла
    val tekst = remember(ch.fayl) {
        var t = ""
        // Only .txt files are read, capped at 4000 characters; a read failure leaves the text
        // empty.
        if (ch.fayl.endsWith(".txt")) try { t = File(ch.fayl).readText().take(4000) } catch (e: Throwable) { }
        t
    }
    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = { TextButton(onClick = zakryt) { Text("Закрыть") } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // A non-empty opUid means the receipt is attached to an expense, so detaching is
                // offered; otherwise the user can pick an expense to bind it to.
                if (ch.opUid.isNotEmpty()) {
                    KnopkaUdalit("Открепить", "чек от траты", OazisCveta.seryy,
                        "Чек останется в списке «без траты».") { Cheki.otkrepit(c, ch.id); izmenilos() }
                } else {
                    // pick is remembered inside the else branch, so it exists only while the
                    // receipt is unattached.
                    var pick by remember { mutableStateOf(false) }
                    TextButton(onClick = { pick = true }) { Text("Привязать к трате") }
                    if (pick) OknoPodbora(ch.summa, ch.den, false, { uid -> Cheki.prikrepit(c, ch.id, uid); izmenilos() }, { pick = false })
                }
                // Deleting passes the whole record, unlike detaching, which passes only the id.
                KnopkaUdalit("Удалить", "чек ${Summa.tekst(ch.summa)}") {
                    Cheki.udalit(c, ch); izmenilos()
                }
            }
        },
        title = { Text("Чек · ${ch.magazin.ifEmpty { "покупка" }}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The time is appended only when vremya is non-null.
                Text(Summa.tekst(ch.summa) + " · ${podpisDnya(ch.den)}" + (ch.vremya?.let{" $it"} ?: ""), fontWeight = FontWeight.SemiBold)
                // The fiscal fields are shown only when fn is non-empty.
                if (ch.fn.isNotEmpty()) Text("ФН ${ch.fn} · ФД ${ch.fd} · ФП ${ch.fp}", color = OazisCveta.seryy, fontSize = 12.sp)
                if (ch.tekst.isNotEmpty()) { Text("Позиции:", fontWeight = FontWeight.SemiBold, fontSize = 13.sp); Text(ch.tekst, fontSize = 12.sp) }
                kartinka?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) }
                // Raw file text is shown only when the record has no parsed positions, so ch.tekst
                // takes precedence.
                if (tekst.isNotEmpty() && ch.tekst.isEmpty()) Text(tekst, fontSize = 11.sp)
            }
        }
    )
}

// ── Раздел «Чеки из почты»: настройка ящика и чеки, пришедшие письмами ──
@Composable
fun RazdelPochty() {
    // All state is held as MutableState objects rather than delegated properties, so
    // RazdelPochtyContent can read and write them directly; the password field starts empty on
    // every visit.
    val ctx = LocalContext.current
    val adres = remember { mutableStateOf(Pochta.adres(ctx)) }
    val pas = remember { mutableStateOf("") }
    val papka = remember { mutableStateOf(Pochta.papkaPochty(ctx)) }
    val avto = remember { mutableStateOf(Pochta.avto(ctx)) }
    val status = remember { mutableStateOf(Pochta.status(ctx)) }
    val idet = remember { mutableStateOf(false) }
    val papki = remember { mutableStateOf<List<String>>(emptyList()) }
    val izm = remember { mutableIntStateOf(0) }
    // The list is reloaded whenever izm changes, which the background helper and the dialog both
    // bump.
    val cheki = remember(izm.intValue) { Cheki.vse(ctx, bezPary = true) }
    val otkryt = remember { mutableStateOf<ChekZapis?>(null) }

    Razdel("📧", "Чеки из почты") {
        RazdelPochtyContent(ctx, cheki, izm, idet, status, adres, pas, papka, papki, avto, otkryt)
    }
    // The dialog is drawn outside the section; a change inside it closes it and bumps izm so the
    // list re-reads.
    otkryt.value?.let { ch -> OknoCheka(ch, { otkryt.value = null }, { otkryt.value = null; izm.intValue++ }) }
}

// Работа с ящиком в фоне: итог уходит в статус, список чеков обновляется
internal fun razdelPochtyVFone(idet: MutableState<Boolean>, status: MutableState<String>, izm: MutableIntState, obrabotat: () -> String) {
    // idet is set on the calling thread before the worker starts; an exception is turned into an
    // "Ошибка: …" status line, and status, idet and izm are then updated together on the main
    // looper.
    idet.value = true; Thread {
        val r = try { obrabotat() } catch (e: Throwable) { "Ошибка: ${e.message}" }
        android.os.Handler(android.os.Looper.getMainLooper()).post { status.value = r; idet.value = false; izm.intValue++ }
    }.start()
}

// ── Раздел «Т-Бизнес»: счёт ИП по API — без выгрузок и почты ──
@Composable
fun RazdelTBiznesa() {
    // A typed token stays only in the field until a button saves it with zapisatToken and clears
    // the field.
    val c = LocalContext.current
    var token by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(TBiznes.status(c)) }
    var scheta by remember { mutableStateOf<List<TBiznes.Schet>>(emptyList()) }
    var vybrany by remember { mutableStateOf(TBiznes.schetaVybrany(c)) }
    var idet by remember { mutableStateOf(false) }
    // Same worker pattern as razdelPochtyVFone, but without a refresh counter: only status and
    // idet are updated.
    fun vFone(d: () -> String) { idet = true; Thread {
        val r = try { d() } catch (e: Throwable) { "Ошибка: ${e.message}" }
        android.os.Handler(android.os.Looper.getMainLooper()).post { status = r; idet = false }
    }.start() }

    Razdel("🏦", "Т-Бизнес: счёт ИП по API") {
        Text("Операции счёта ИП сами, без файлов: телефон спрашивает банк напрямую по вашему токену (только чтение). Переводы себе, копилка и налоговый счёт банк размечает сам — «Деньги» не примут их за расходы.", fontSize = 13.sp)
        OutlinedTextField(value = token, onValueChange = { token = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (TBiznes.nastroen(c)) "Токен сохранён — можно вписать новый" else "Токен T-API") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Text("Как получить: кабинет Т-Бизнеса → Интеграции → T-API → «Выпустить токен». Доступы — только «Информация о счетах» и «Информация об операциях». Обязательно отметьте «Отключить проверку адресов» (иначе с телефона банк откажет). Токен живёт 90 дней с последнего использования.",
            color = OazisCveta.seryy, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.Top) {
            // Enabled when idle and either a new token is typed or one is already saved; a typed
            // token is saved before the request.
            OutlinedButton(enabled = !idet && (token.isNotBlank() || TBiznes.nastroen(c)), onClick = {
                if (token.isNotBlank()) { TBiznes.zapisatToken(c, token); token = "" }
                vFone { val (sp, err) = TBiznes.scheta(c); scheta = sp
                    err ?: "Счетов: ${sp.size}. Отметьте, какие загружать." }
            }) { Text("Счета") }
            Spacer(Modifier.width(8.dp))
            Button(enabled = !idet && (token.isNotBlank() || TBiznes.nastroen(c)), onClick = {
                if (token.isNotBlank()) { TBiznes.zapisatToken(c, token); token = "" }
                vFone { TBiznes.sinhr(c) }
            }) { Text(if (idet) "Загружает…" else "Загрузить операции счёта ИП") }
        }
        for (s in scheta) Row(verticalAlignment = Alignment.CenterVertically) {
            // With nothing saved, active "Current" accounts count as ticked by default; e.g.
            // accounts A (Current, active) and B (Current, inactive) show only A ticked.
            val on = vybrany.contains(s.nomer) || (vybrany.isEmpty() && s.tip == "Current" && s.aktiven)
            // The default set is made explicit before toggling, so ticking B in the example gives
            // {A, B}, which is then stored with TBiznes.vybrat.
            Checkbox(checked = on, onCheckedChange = { z ->
                val tek = vybrany.ifEmpty { scheta.filter { it.tip == "Current" && it.aktiven }.map { it.nomer }.toSet() }
                vybrany = if (z) tek + s.nomer else tek - s.nomer
                TBiznes.vybrat(c, vybrany)
            }, enabled = s.tip !in setOf("Cashbox", "Tax"))
            // Shows the last four characters of the number, a Russian label for known types or the
            // raw type otherwise, and the balance; Cashbox and Tax also get the tax-savings
            // suffix.
            Text(s.imya + " …" + s.nomer.takeLast(4) + " · " + when (s.tip) {
                "Current" -> "расчётный"; "Cashbox" -> "копилка"; "Tax" -> "налоговый"; else -> s.tip }
                + " · " + Summa.tekst(s.balans)
                + if (s.tip in setOf("Cashbox", "Tax")) " → копилка «Налоги ИП»" else "", fontSize = 13.sp)
        }
        if (status.isNotEmpty()) Text(status, color = OazisCveta.zelenyyTemnyy, fontSize = 13.sp)
        if (TBiznes.nastroen(c)) {
            // Disconnecting clears the token, the status and the account list, but leaves vybrany
            // as it is.
            KnopkaUdalit("Отключить", "токен Т-Бизнеса", OazisCveta.seryy, "Токен удалится из телефона; записи останутся.") {
                TBiznes.zabyt(c); status = ""; scheta = emptyList()
            }
        }
    }
}

// ── Раздел «Вся почта»: документы и отчёты из всех папок, с раскладкой по проектам ──
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun RazdelVseyPochty() {
    // Without a configured mailbox, the section is not drawn at all.
    val c = LocalContext.current
    if (!Pochta.nastroena(c)) return
    var status by remember { mutableStateOf(PochtaVsya.status(c)) }
    var idet by remember { mutableStateOf(false) }
    var izm by remember { mutableIntStateOf(0) }
    var otkryt by remember { mutableStateOf<String?>(null) }   // открытая категория
    var vProekt by remember { mutableStateOf<Nahodka?>(null) }
    var srok by remember { mutableIntStateOf(12) }   // 12 месяцев по умолчанию
    // Per-category counts, re-read whenever izm changes.
    val skolko = remember(izm) { PochtaVsya.skolko(c) }
    // A main-looper Handler is created on every composition; the worker uses it to post progress
    // and the final result.
    val glavnyy = android.os.Handler(android.os.Looper.getMainLooper())

    Razdel("📬", "Вся почта: документы и отчёты") {
        Text("Телефон просмотрит заголовки писем во всех папках (кроме корзины, спама и отправленных) и отложит нужное: выписки банков, отчёты и выплаты площадок, ЖКУ и связь, штрафы, налоги, кредиты, такси, договоры и акты. Чеки отсюда же попадут в «Чеки» — в том числе по кнопке «Скачать чек». Письма и файлы остаются только в телефоне.",
            fontSize = 13.sp)
        // Глубина чтения — сколько месяцев проверять
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
            // 12, 24 and 36 are labelled in years; 3 and 6 in months.
            for (m in intArrayOf(3, 6, 12, 24, 36)) {
                androidx.compose.material3.FilterChip(
                    selected = srok == m,
                    onClick = { srok = m },
                    label = { Text(if (m == 12) "📅 1 год" else if (m == 24) "📅 2 года"
                        else if (m == 36) "📅 3 года" else "📅 $m мес.") })
            }
        }
        Button(enabled = !idet, onClick = {
            idet = true
            Thread {
                // Each progress string from skanirovat is posted to status as it arrives; the
                // final result or error then overwrites it, ends the busy state and bumps izm.
                val s = try { PochtaVsya.skanirovat(c, srok) { h -> glavnyy.post { status = h } } } catch (e: Throwable) { "Ошибка: ${e.message}" }
                glavnyy.post { status = s; idet = false; izm++ }
            }.start()
        }) { Text(if (idet) "Читает ящик… (может долго)" else "Просмотреть ящик") }
        if (status.isNotEmpty()) Text(status, color = OazisCveta.zelenyyTemnyy, fontSize = 13.sp)

        if (PochtaVsya.avto(c)) Text("Дальше раз в день телефон сам смотрит только новые письма.",
            color = OazisCveta.seryy, fontSize = 12.sp)

        // По категориям
        for ((id, nazvanie) in PochtaVsya.NAZVANIYA) {
            // A missing count reads as 0, and then the category header is hidden.
            val kol = skolko[id] ?: 0
            // Tapping the open category closes it and tapping another replaces it, so at most one
            // category is expanded.
            if (kol > 0) TextButton(onClick = { otkryt = if (otkryt == id) null else id }) {
                Text((if (otkryt == id) "▾ " else "▸ ") + nazvanie + " · " + kol)
            }
            if (otkryt == id) {
                // Only the first 60 findings are shown; a card can open the project picker or bump
                // izm to refresh.
                for (nf in PochtaVsya.vse(c, id).take(60)) KartochkaNahodki(nf, { vProekt = nf }, { izm++ })
            }
        }
    }
    // The project picker is open while vProekt holds a finding; choosing a project files the
    // finding, closes the picker and refreshes the counts.
    vProekt?.let { n ->
        AlertDialog(onDismissRequest = { vProekt = null },
            confirmButton = { TextButton(onClick = { vProekt = null }) { Text("Отмена") } },
            title = { Text("В какой проект?") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                for (p in Proekty.vse(c)) TextButton(onClick = {
                    PochtaVsya.vProekt(c, n, p.uid); vProekt = null; izm++
                }) { Text(p.imya) }
            } })
    }
}

/**
 * Card for one mail finding: sender, date and amount, subject, project, and optional full text,
 * with the action buttons drawn by KartochkaNahodkiFlowContent.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun KartochkaNahodki(n: Nahodka, vProekt: () -> Unit, obnovit: () -> Unit) {
    val c = LocalContext.current
    val podrobno = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) { Column(Modifier.padding(10.dp)) {
        // The sender is the name before '<', or the part inside the angle brackets when no name is
        // given, e.g. "Name <addr>" gives "Name" and "<addr>" gives "addr"; it is cut to 30
        // characters, and the amount is shown only when positive.
        Text(podpisDnya(n.den) + " · " + n.ot.substringBefore('<').trim()
            .ifEmpty { n.ot.substringAfter('<').substringBefore('>') }.take(30)
            + (if (n.summa > 0) " · " + Summa.tekst(n.summa) else ""),
            color = OazisCveta.seryy, fontSize = 12.sp)
        Text(n.tema.ifEmpty { "(без темы)" }, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // An unknown project id gives an empty name in the quotes.
        if (n.proekt.isNotEmpty()) Text("📁 в проекте «" + (Proekty.odin(c, n.proekt)?.imya ?: "") + "»",
            color = OazisCveta.zelenyyTemnyy, fontSize = 12.sp)
        // The full text, capped at 1500 characters, is shown only while podrobno is true; podrobno
        // is handed to the button row.
        if (podrobno.value) Text(n.tekst.take(1500), fontSize = 12.sp)
        FlowRow {
            KartochkaNahodkiFlowContent(n, vProekt, c, obnovit, podrobno)
        }
    } }
}

// Открыть локальный файл подходящей программой
internal fun otkrytFayl(c: android.content.Context, f: File) {
    val u = FileProvider.getUriForFile(c, Prilozhenie.fayly(c), f)
    try {
        c.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(u, c.contentResolver.getType(u) ?: "*/*")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Throwable) { }
}
