/*
 * Builds the «Выгода» section: a top screen that shows either an overview of cards or one chosen
 * subsection. The choice is a string key kept in saveable state, and Navigaciya can preset it
 * once. The business subscreen reads yearly figures from Biznes and lets the user record a
 * transfer to themselves; it recomputes the figures after the transfer and can save an income book
 * as CSV on a background thread. It also embeds two calculators: USN 6 % versus 15 %, and agent
 * versus sublease. RazdelBiznesa is a settings block that writes the owner name, tax regime,
 * separation switch and patent cost to storage on every change, and two helpers copy or share
 * text.
 */
package ru.valrevia.dengi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val RU_MES = DateTimeFormatter.ofPattern("LLLL", Locale("ru"))
/**
 * Day number followed by the Russian month name, used for the deadline list in EkranBiznesa.
 */
private val RU_DM2 = DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))

/**
 * Puts the text on the clipboard under the label "Деньги" and shows a short toast; the !! throws
 * if the clipboard service cannot be obtained.
 */
fun skopirovat(c: Context, tekst: String) {
    c.getSystemService(ClipboardManager::class.java)!!
        .setPrimaryClip(ClipData.newPlainText("Деньги", tekst))
    Toast.makeText(c, "Скопировано", Toast.LENGTH_SHORT).show()
}
/**
 * Opens the system share sheet for plain text. FLAG_ACTIVITY_NEW_TASK lets this start from a
 * context that is not an Activity, where startActivity would otherwise throw.
 */
fun podelitsyaTekstom(c: Context, tekst: String) {
    val i = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tekst), "Отправить")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The flag is added to the chooser intent itself, because the chooser is the activity actually
    // started here.
    c.startActivity(i)
}

@Composable
fun EkranVygoda(nomer: Int) {
    // null means the overview is shown; any other value is a section key. rememberSaveable keeps
    // the open section across configuration changes.
    var razdel by rememberSaveable { mutableStateOf<String?>(null) }
    // Раздел, запрошенный через Navigaciya, открывается один раз.
    LaunchedEffect(Navigaciya.razdelVygody) {
        // The request is copied into local state and then cleared, so a later recomposition does
        // not open the same section again.
        Navigaciya.razdelVygody?.let {
            razdel = it
            Navigaciya.razdelVygody = null
        }
    }
    // System back closes an open section and returns to the overview; on the overview the handler
    // is disabled, so back goes to whatever handles it further out.
    BackHandler(enabled = razdel != null) { razdel = null }
    Column(Modifier.fillMaxSize()) {
        // The in-screen back link appears only while a section is open and does the same as the
        // system back.
        if (razdel != null) {
            TextButton(onClick = { razdel = null }, modifier = Modifier.padding(start = 8.dp)) {
                Text("← К разделам «Выгода»", fontWeight = FontWeight.SemiBold)
            }
        }
        // The keys must match the strings passed to onSelect in ObzorVygody; a key with no branch
        // here shows only the back link.
        when (razdel) {
            null -> ObzorVygody(nomer) { razdel = it }
            "biznes" -> EkranBiznesa(nomer)
            "proekty" -> EkranProektov(nomer)
            "riski" -> EkranRiskov(nomer)
            "sezon" -> EkranSezona(nomer)
            "podpiski" -> EkranPodpiski(nomer)
            "kontragenty" -> EkranKontragentov(nomer)
        }
    }
}

// Обзор: сначала выбор раздела крупными карточками, потом один раздел.
@Composable
private fun ObzorVygody(nomer: Int, onSelect: (String) -> Unit) {
    val c = LocalContext.current
    // The count of active subscriptions (those with otmenena == null) is recomputed only when
    // nomer changes and feeds the «Мои подписки» card.
    val podp = remember(nomer) {
        Podpiski.vse(c).filter { it.otmenena == null }
    }
    // Remembered without keys, so the flag is read once while this overview stays composed.
    val biznesVidimo = remember { Prilozhenie.etoBiznes(c) || Prilozhenie.biznesEst(c) }
    // Which top cards appear: in the business build, savings and contractors are shown. Outside
    // it, with business present, only the «Включить функции Бизнес» card is shown. With neither,
    // savings is shown, plus the business and contractor cards if Biznes.vkl is on.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        // Вне бизнес-сборки, когда бизнес уже есть, — карточка Бизнеса вместо сбережений.
        if (biznesVidimo && !Prilozhenie.etoBiznes(c)) item { Kartochka(
            "💡 Включить функции Бизнес", "Авто-ИП, книга доходов, лимиты — для самозанятых и ИП", "бесплатно", "замок",
        ) { onSelect("biznes") } }
        if (!biznesVidimo || Prilozhenie.etoBiznes(c)) item { Kartochka(
            "Сбережения",
            Ekonomiya.obzor(Nastroyki.kopit(c), Nastroyki.dohodPlan(c)),
            "1", "сезоны",
        ) { onSelect("sezon") } }
        // Бизнес включён, но отдельной бизнес-версии нет — своя карточка.
        if (!biznesVidimo && Biznes.vkl(c)) item { Kartochka(
            "\uD83D\uDCBC Бизнес", "Авто-ИП, книга доходов, лимиты, смена режима каждый год", "бесплатно", "замок",
        ) { onSelect("biznes") } }
        // Контрагенты — поступления ИП по словам плательщика.
        if (Biznes.vkl(c) || Prilozhenie.etoBiznes(c)) item { Kartochka(
            "\uD83E\uDD1D Контрагенты", "От кого пришли деньги ИП и их отчёты", "", "с января",
        ) { onSelect("kontragenty") } }
        // Group headers are plain items between the cards and do nothing on tap.
        item {
            Column(Modifier.fillMaxWidth().padding(top = 22.dp)) {
                Text("Траты", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text("Понятно, на что ушли деньги", color = OazisCveta.seryy, fontSize = 12.sp)
            }
        }
        item { Kartochka(
            "Мои подписки", "Что списывается каждый месяц и сколько в сумме",
            "${podp.size}", "подписки",
        ) { onSelect("podpiski") } }
        // The risks and projects headers and cards form a single list item, so they scroll as one
        // block.
        item {
            Column {
                Column(Modifier.fillMaxWidth().padding(top = 22.dp)) {
                    Text("Безопасность и риски", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("Что может пригодиться, если что-то случится", color = OazisCveta.seryy, fontSize = 12.sp)
                }
                Kartochka(
                    "Если что-то случится", "Куда звонить, если потеряли телефон, банк или мошенники",
                    "", "риски",
                ) { onSelect("riski") }
                Column(Modifier.fillMaxWidth().padding(top = 22.dp)) {
                    Text("Оставленные на потом", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("Путешествия, бизнес, помощь близким", color = OazisCveta.seryy, fontSize = 12.sp)
                }
                Kartochka(
                    "Проекты и цели", "На что вы хотите накопить — план досрочно и мотивация",
                    "цель", "проекты",
                ) { onSelect("proekty") }
            }
        }
        // Bottom spacing so the last card does not sit against the screen edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

// ===== Бизнес (ИП / самозанятые) ==========================================

@Composable
fun EkranBiznesa(nomer: Int) {
    val c = LocalContext.current
    // Change counter: bumping it invalidates the remembered ip below, so the figures are reread
    // after a transfer to self.
    val izm = remember { mutableIntStateOf(0) }
    // Yearly business figures, recomputed when nomer or the counter changes.
    val ip = remember(nomer, izm.intValue) { Biznes.zaGod(c) }
    // Not remembered, so the regime is reread on every recomposition.
    val rezhim = Biznes.rezhim(c)
    val vzyat = remember { mutableStateOf(false) }
    // CreateDocument asks the user where to save a text/csv file; uri is null when the picker is
    // cancelled, and then nothing is written.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) Thread {
            // Operations are read from January 1 of the current year up to today on a separate
            // thread, so the database and file work stay off the main thread.
            val ops = Baza.poluchit(c).vseZaDni(LocalDate.now().withDayOfYear(1), LocalDate.now())
            c.contentResolver.openOutputStream(uri)?.use { it.write(Biznes.knigaDohodov(ops).toByteArray()) }
            // The toast is posted to the main looper because Toast needs a thread with a Looper,
            // which the worker thread lacks.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(c, "Книга доходов сохранена", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }
    // One scrolling column holds the whole screen, including the calculator cards further down.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("\uD83D\uDCBC ${rezhim.nazvanie}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "С 1 января: доходы ИП ${Summa.tekst(ip.dohody)} · расходы ${Summa.tekst(ip.rashody)} · " +
                "уплачено налогов и взносов ${Summa.tekst(ip.uplacheno)} · взято себе ${Summa.tekst(ip.vzyatoSebe)}",
            color = OazisCveta.seryy, fontSize = 14.sp,
        )
        Card(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            colors = CardDefaults.cardColors(containerColor = OazisCveta.zelenyyFon),
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("Сколько взять себе сегодня без кассового разрыва", fontWeight = FontWeight.Bold)
                // The amount turns green from 10_000 upward in the units ip uses; 9_999 stays
                // grey.
                Text(
                    Summa.tekst(ip.mozhnoVzyat), fontSize = 34.sp, fontWeight = FontWeight.Bold,
                    color = if (ip.mozhnoVzyat >= 10_000) OazisCveta.zelenyy else OazisCveta.seryy,
                )
                // otlozhit is the part held back for the next 14 days of payments, shown next to
                // what was already taken this month.
                Text(
                    "На 14 дней вперёд — взносы и обязательные платежи (${Summa.tekst(ip.otlozhit)}). " +
                        "Взято себе за месяц: ${Summa.tekst(ip.vzyatoSebeMesyac)}",
                    fontSize = 13.sp, color = OazisCveta.seryy,
                )
                // Opens the transfer dialog at the end of this function.
                Button(onClick = { vzyat.value = true }, modifier = Modifier.padding(top = 8.dp)) { Text("Заложить перевод себе") }
            }
        }
        Text("Ближайшие сроки", fontWeight = FontWeight.SemiBold)
        // Deadlines are computed for today and the current regime and come back as date–name
        // pairs.
        val sroki = Biznes.sroki(rezhim, LocalDate.now())
        for ((d, nz) in sroki) Text("• ${d.format(RU_DM2)} — $nz", fontSize = 14.sp)
        // porog is null when no threshold warning applies, and then the line is skipped.
        val porog = Biznes.porog(rezhim, ip.dohody)
        if (porog != null) Text("⚠️ $porog", color = Color(0xFFC62828), fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
        // The warning card appears only from 30 transfers from individuals upward.
        if (ip.perevodovOtLyudey >= 30) Card(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text("Часто приходят переводы от людей", fontWeight = FontWeight.Bold)
                Text(
                    "${ip.perevodovOtLyudey} переводов на ${Summa.tekst(ip.summaOtLyudey)} — проверь, нет ли " +
                        "среди них поступлений от клиентов, которые вы не выставили. Пример: одна историчка " +
                        "из Казахстана 14 лет получала переводы физлицу и не знала про ИП.",
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Как разделять", fontWeight = FontWeight.SemiBold)
        Text(
            "У каждой операции есть «кошелёк»: Личное или ИП. Поменяйте в окне операции — приложение " +
                "запомнит этого отправителя/получателя, и дальше его операции будут попадать в ИП сами. " +
                "Голосом: «аренда пять тысяч для ИП».", fontSize = 13.sp,
        )
        Text("Как надёжнее (по закону на 2026 год)", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
        Text(
            "1. Принимать оплату на расчётный счёт ИП: QR СБП для бизнеса — комиссия до 0,7 %, " +
                "у клиента не тратится его лимит переводов.\n" +
                "2. Себе — переводом со счёта ИП на личную карту (назначение «перевод собственных средств»): " +
                "налога с этого нет.\n" +
                "3. Пока деньги идут на личную карту — отмечайте каждое такое поступление «ИП» здесь: " +
                "оно попадёт в книгу доходов по дате поступления.\n" +
                "4. Касса: сдаёте СВОЁ жильё — не нужна; чужое (субаренда, управление) — нужен чек " +
                "(онлайн-касса или «Мой налог» на НПД).",
            fontSize = 13.sp,
        )
        // Both calculators sit inside this scrolling column; BlokVyboraUsn draws nothing when its
        // income estimate is not positive.
        BlokVyboraUsn(ip)
        BlokAgenta()
        // The suggested file name carries the current year, and the user can change it in the
        // picker.
        OutlinedButton(onClick = { launcher.launch("kniga-dohodov-ip-${LocalDate.now().year}.csv") }, modifier = Modifier.padding(top = 8.dp)) { Text("Книга доходов в таблицу (CSV)") }
        Text(
            "Суммы налогов — примерные. Точный расчёт — в «Мой налог» / личном кабинете ФНС или у бухгалтера.",
            color = OazisCveta.seryy, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp),
        )
    }
    // The dialog lives only while vzyat is true; closing it drops its remembered field state.
    if (vzyat.value) {
        // Because of that, the field is refilled each time the dialog opens, from mozhnoVzyat
        // divided by 100 with the remainder dropped, e.g. 123456 → "1234".
        val pole = remember { mutableStateOf((ip.mozhnoVzyat / 100).toString()) }
        AlertDialog(
            onDismissRequest = { vzyat.value = false },
            confirmButton = { TextButton(onClick = {
                summaIzPolya(pole.value)?.let {
                    Biznes.vzyatSebe(c, it)
                    izm.intValue++
                    vzyat.value = false
                }
            }) { Text("Перевести") } },
            dismissButton = { TextButton(onClick = { vzyat.value = false }) { Text("Отмена") } },
            title = { Text("Перевод себе с ИП на личный") },
            text = { Column {
                // This tells the user the transfer moves money between wallets, which is why the
                // personal «можно сегодня» figure changes too.
                Text("Сумма перейдёт из кошелька ИП в личный: личное «можно сегодня» её увидит.", fontSize = 13.sp)
                // KeyboardType.Decimal allows a fractional amount; summaIzPolya decides what is
                // accepted.
                OutlinedTextField(pole.value, { pole.value = it }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, label = { Text("Сумма, ₽") })
            } },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RazdelBiznesa() {
    val c = LocalContext.current
    // Local copy of the regime so the chips update at once; each tap also writes to Biznes.
    val r = remember { mutableStateOf(Biznes.rezhim(c)) }
    Razdel("\uD83D\uDCBC", "ИП / самозанятость") {
        Text(
            "Если деньги клиентов приходят на личную карту — «Деньги» разделят их: что ИП, " +
                "что личное, сколько отложить на налог.",
            fontSize = 13.sp,
        )
        // Имя владельца — чтобы узнавать переводы самому себе.
        val svoi = remember { mutableStateOf(Svoi.fio(c)) }
        // Every keystroke is saved straight away through Svoi.zapisatFio, so there is no separate
        // save step.
        OutlinedTextField(
            value = svoi.value, onValueChange = { svoi.value = it; Svoi.zapisatFio(c, it) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Ваше имя и фамилия") },
        )
        Text(
            "По ним узнаю переводы себе: «от Петров П. П.» — не доход, а «из ИП себе» или между своими картами.",
            color = OazisCveta.seryy, fontSize = 12.sp,
        )
        // The four regimes shown in the list order; the chosen one is persisted immediately.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (rezhim in listOf(Rezhim.NET, Rezhim.USN6, Rezhim.USN15, Rezhim.PATENT)) FilterChip(
                selected = r.value == rezhim, onClick = { r.value = rezhim; Biznes.zapisatRezhim(c, rezhim) },
                label = { Text(rezhim.nazvanie) },
            )
        }
        // With Rezhim.NET the switch, patent field and hint are hidden, but their stored values
        // are left as they were.
        if (r.value != Rezhim.NET) {
            // Initial switch position comes from storage; each toggle is written back right away.
            val otdelno = remember { mutableStateOf(Biznes.otdelno(c)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("«Можно сегодня» — только личные деньги (ИП — отдельно)", Modifier.weight(1f), fontSize = 14.sp)
                Switch(checked = otdelno.value, onCheckedChange = { otdelno.value = it; Biznes.zapisatOtdelno(c, it) })
            }
            if (r.value == Rezhim.PATENT) {
                // The field starts empty when the stored patent cost is zero or less; otherwise it
                // shows the stored value divided by 100.
                val pole = remember { mutableStateOf(Biznes.patentStoimost(c).takeIf { it > 0 }?.let { (it / 100).toString() } ?: "") }
                OutlinedTextField(
                    pole.value,
                    {
                        pole.value = it
                        // Only text that parses is saved; clearing the field or typing something
                        // invalid keeps the previously stored cost.
                        summaIzPolya(it)?.let { s -> Biznes.zapisatPatent(c, s) }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true, label = { Text("Стоимость патента на год, ₽ (из чека ФНС)") },
                )
            }
            Text("Подробно — вкладка «Проекты и ИП» → «ИП».", color = OazisCveta.seryy, fontSize = 12.sp)
        }
    }
}

// Сравнение УСН 6 % и 15 % на своих цифрах: годовая оценка — по отчётам PMS,
// а если их мало — по кошельку ИП с января.
@Composable
private fun BlokVyboraUsn(ip: DengiIp) {
    val c = LocalContext.current
    // Current month 1–12, used below as the divisor that annualizes the ИП wallet totals.
    val mes = LocalDate.now().monthValue.coerceAtLeast(1)
    // PMS reports are loaded once for as long as this block stays composed.
    val disciplina = remember { Sezon.vse(c) }
    // Several reports for the same month count as one month here.
    val mesyacev = disciplina.map { it.mesyac }.distinct().size
    // Отчёты хотя бы за половину прошедших месяцев — оценка по ним; иначе — по кошельку ИП.
    val dohod: Long; val rashod: Long; val otkuda: String
    // Reports must cover at least half of the months so far, using integer division. For May (mes
    // = 5) that is 2 distinct months. In January mes / 2 is 0, so one report is enough. The
    // mesyacev > 0 check keeps the division below from dividing by zero.
    if (mesyacev >= mes / 2 && mesyacev > 0) {
        // Yearly estimate: total over the covered months × 12 ÷ months; 3 months totalling 300_000
        // give 1_200_000. Multiplying first keeps integer division from losing precision.
        dohod = disciplina.sumOf { it.dohod } * 12 / mesyacev
        // Commission counts as an expense together with the reported costs.
        rashod = disciplina.sumOf { it.rashod + it.komissiya } * 12 / mesyacev
        otkuda = "по отчётам PMS за $mesyacev мес."
    } else {
        // Fallback annualizes the wallet since January: in May (5) an income of 500_000 gives
        // 1_200_000.
        dohod = ip.dohody * 12 / mes
        rashod = ip.rashody * 12 / mes
        otkuda = "по кошельку ИП с января"
    }
    // With no positive income estimate the whole card is left out.
    if (dohod <= 0L) return
    // Ползунок — доля расходов, подтверждённых документами.
    val dolya = remember { mutableFloatStateOf(1f) }
    // Recomputed on every slider move; only the documented part counts as expense, e.g. rashod
    // 600_000 at 0.5 → 300_000.
    val sravnenie = NalogVybor.sravnit(dohod, (rashod * dolya.floatValue).toLong())
    // The break-even share depends only on the totals, not on the slider; when it is null, that
    // sentence is dropped from the note below.
    val porog = remember(dohod, rashod) { NalogVybor.porogDokumentov(dohod, rashod) }
    Card(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("\uD83E\uDDEE УСН 6 % или 15 % — на ваших цифрах", fontWeight = FontWeight.SemiBold)
            Text(
                "За год (оценка $otkuda): выручка ${Summa.tekst(dohod)}, расходы ${Summa.tekst(rashod)}" +
                    " (${if (dohod > 0) rashod * 100 / dohod else 0} %).",
                fontSize = 13.sp,
            )
            // The slider value is shown as a whole percent, truncated, so 0.999 shows as 99.
            Text("Подтверждено документами: ${(dolya.floatValue * 100).toInt()} % расходов", fontSize = 13.sp)
            Slider(value = dolya.floatValue, onValueChange = { dolya.floatValue = it })
            Text(
                "Налог и взносы: 6 % — ${Summa.tekst(sravnenie.usn6)} · 15 % — ${Summa.tekst(sravnenie.usn15)}",
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            // A positive vygodnee15 means 15 % costs less by that amount; zero or negative favours
            // 6 %.
            Text(
                if (sravnenie.vygodnee15 > 0) "15 % выгоднее на ${Summa.tekst(sravnenie.vygodnee15)} в год."
                else "6 % выгоднее или так же.",
                color = if (sravnenie.vygodnee15 > 0) OazisCveta.zelenyy else OazisCveta.seryy,
                fontSize = 14.sp,
            )
            Text(
                (porog?.let {
                    "15 % начинает выигрывать, когда документами подтверждено от ${(it * 100).toInt()} % " +
                        "расходов: договоры с собственниками, чеки, официальные выплаты помощникам. "
                } ?: "") +
                    "Сменить можно с 1 января — уведомление до 31 декабря (напомню). Решение — с бухгалтером.",
                color = OazisCveta.seryy, fontSize = 12.sp,
            )
        }
    }
}

// Агент vs субаренда: посчитать выгоду на своих цифрах.
@Composable
private fun BlokAgenta() {
    // All inputs are kept as text with sample starting values and reset when the card leaves
    // composition.
    val otkryt = remember { mutableStateOf(false) }
    val v = remember { mutableStateOf("90000") }
    val a = remember { mutableStateOf("40000") }
    val r = remember { mutableStateOf("15000") }
    val proc = remember { mutableStateOf("25") }
    val naSob = remember { mutableStateOf(true) }
    val stavka = remember { mutableDoubleStateOf(4.0) } // 4% самозанятый, 13% НДФЛ
    Card(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
    ) {
        Column(Modifier.padding(12.dp)) {
            // Local helper so the four numeric fields share one layout and keyboard.
            @Composable
            fun pole(label: String, value: String, onValueChange: (String) -> Unit) {
                OutlinedTextField(
                    value, onValueChange, modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "\uD83E\uDD1D Управление (агентская схема) — посчитать квартиру",
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                // The card starts collapsed; the calculation below runs only while it is open.
                TextButton(onClick = { otkryt.value = !otkryt.value }) {
                    Text(if (otkryt.value) "свернуть" else "открыть")
                }
            }
            if (otkryt.value) {
                pole("Выручка квартиры в месяц, ₽", v.value) { v.value = it }
                pole("Сейчас платите собственнику, ₽", a.value) { a.value = it }
                pole("Расходы квартиры (уборка, расходники, комиссии), ₽", r.value) { r.value = it }
                pole("Ваше вознаграждение, % от выручки", proc.value) { proc.value = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(naSob.value, { naSob.value = it })
                    Text("Расходы квартиры — из денег собственника", fontSize = 13.sp)
                }
                Row {
                    // Chips pick the owner's tax rate; the selected one is the chip whose value
                    // equals the stored rate.
                    listOf(4.0 to "Собственник НПД 4 %", 13.0 to "НДФЛ 13 %").forEach { (s, n) ->
                        FilterChip(
                            selected = stavka.doubleValue == s, onClick = { stavka.doubleValue = s },
                            label = { Text(n) },
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                }
                // Fields that do not parse count as 0. The percent field accepts a comma as the
                // decimal separator, so "12,5" becomes 12.5.
                val z = NalogVybor.agent(
                    summaIzPolya(v.value) ?: 0, summaIzPolya(a.value) ?: 0,
                    summaIzPolya(r.value) ?: 0, proc.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                    naSob.value, stavka.doubleValue,
                )
                Text(
                    "Вам: сейчас ${Summa.tekst(z.vySeychas)} → агентом ${Summa.tekst(z.vyAgent)}",
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Собственнику: сейчас ${Summa.tekst(z.sobstvSeychas)} → ${Summa.tekst(z.sobstvAgent)}" +
                        " (после его налога)",
                    fontSize = 14.sp,
                )
                // The break-even fee is rounded to a whole number by the %.0f format.
                Text(
                    "Столько же, сколько сейчас, вы получите при вознаграждении ~" +
                        "%.0f".format(z.procentRavno) +
                        " %. Вознаграждение — процентом от выручки и с ежемесячным отчётом агента, " +
                        "иначе налоговая может признать схему субарендой. Касса — с признаком агента. " +
                        "Собственнику со статусом самозанятого почти всё равно; без статуса — дороже.",
                    fontSize = 12.sp, color = OazisCveta.seryy,
                )
            }
        }
    }
}

/**
 * Tappable overview card: a coloured strip, a title with a description taking the free width, and
 * a right-aligned value with its caption; summa may be empty.
 */
@Composable
private fun Kartochka(
    nazvanie: String, opisanie: String, summa: String, valyuta: String,
    fon: Color = OazisCveta.zelenyyTemnyy, onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.karta),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Цветная плашка слева.
            Box(
                Modifier.width(9.dp).height(52.dp).clip(RoundedCornerShape(5.dp)).background(fon),
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the leftover width, so the right column keeps
            // its natural size and long descriptions wrap.
            Column(Modifier.weight(1f)) {
                Text(nazvanie, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Text(opisanie, color = OazisCveta.seryy, fontSize = 13.sp)
            }
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.End) {
                // The value is always green whatever it contains, e.g. a count or a short word
                // such as «цель».
                Text(summa, color = OazisCveta.zelenyy, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(valyuta, color = OazisCveta.seryy, fontSize = 12.sp)
            }
        }
    }
}
