/*
 * Imports a bank statement, a PMS report or a bookings table from a shared or opened file, shows a
 * preview and records it on confirmation. onCreate resolves the file URI, then parses it on a
 * worker thread in a fixed order: PMS CSV report first, then a bookings table, then a bank
 * statement matched against existing records. The worker publishes a Sostoyanie into a Compose
 * state through runOnUiThread, and Ekran draws whichever state arrives. The preview screens then
 * replace it locally with Zapisano once the user saves. The field otdelnye carries parsed bookings
 * from the worker to the Pms save button.
 */
package ru.valrevia.dengi

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** Импорт выписки, отчёта PMS или броней из «Поделиться» или открытого файла. */
class VypiskaActivity : ComponentActivity() {

    /**
     * Screen states. Chitayu is the initial spinner. Gotovo holds a parsed statement plus one
     * decision per line. Pms holds season rows, a flag for more than one month, and a label that
     * Ekran compares against the literals "Отчёт PMS" and "Брони". Zapisano and Oshibka carry the
     * final text.
     */
    sealed class Sostoyanie {
        object Chitayu : Sostoyanie()
        data class Gotovo(val v: Vypiska, val r: List<Vypiski.Reshenie>) : Sostoyanie()
        data class Pms(val mes: YearMonth, val stroki: List<SezonStroka>,
                       val mnogo: Boolean, val chto: String) : Sostoyanie()
        data class Zapisano(val tekst: String) : Sostoyanie()
        data class Oshibka(val tekst: String) : Sostoyanie()
    }

    @Volatile private var otdelnye: List<Bron> = emptyList()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Tema.zagruzit(this)
        // ACTION_SEND delivers the file in EXTRA_STREAM, and API 33+ requires the typed
        // getParcelableExtra overload. Any other action, such as opening a file, uses intent data.
        val uri: Uri? = when (intent?.action) {
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            else -> intent?.data
        }
        // Without a URI there is nothing to import, so the activity closes before any UI is set.
        if (uri == null) { finish(); return }

        // Created outside setContent so that the worker thread and the composition share one state
        // object.
        val sost = mutableStateOf<Sostoyanie>(Sostoyanie.Chitayu)
        Thread {
            val rez: Sostoyanie = try {
                // A stream that cannot be opened yields an empty array rather than null, so
                // parsing still runs on zero bytes.
                val baty = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                // Отчёт PMS в CSV: квартира × месяц → сезон
                val pms: Triple<YearMonth, List<SezonStroka>, Boolean>? =
                    if (Vypiski.tip(baty) == "csv") {
                        // Only CSV text that Sezon.etoOtchetPms accepts goes to Sezon.razobrat. A
                        // null from either step falls through to bookings and statement parsing.
                        val txt = Vypiski.tekst(baty).let { if (Sezon.etoOtchetPms(it)) it else null }
                        if (txt != null) Sezon.razobrat(txt) else null
                    } else null
                if (pms != null) {
                    // return@Thread skips the shared assignment at the end, so this Pms state is
                    // the only one published.
                    runOnUiThread { sost.value = Sostoyanie.Pms(pms.first, pms.second, pms.third, "Отчёт PMS") }
                    return@Thread
                }
                val stroky = when (Vypiski.tip(baty)) {
                    "csv" -> Vypiski.tekst(baty).lines().filter { it.isNotBlank() }.let { l ->
                        val raz = Import.razdelitel(l.firstOrNull() ?: "")
                        // The delimiter is detected once from the first non-blank line and applied
                        // to every line.
                        l.map { Import.yacheyki(it, raz) }
                    }
                    "xlsx" -> Xlsx.stroki(baty)
                    else -> null
                }
                // stroky is null for file types other than csv and xlsx, which leaves bron null
                // and otdMes empty. An empty bookings list is turned into null so the statement
                // path is tried.
                val bron = stroky?.let { Sezon.izBroney(it) }?.takeIf { it.isNotEmpty() }
                val otdMes = stroky?.let { Arenda.razobrat(it) } ?: emptyList()
                // Assigned before the bookings check, so the value is also set when the file turns
                // out to be a statement.
                otdelnye = otdMes
                if (bron != null) {
                    runOnUiThread {
                        val mes = bron.first().mesyac
                        // The Pms screen reports the first booking's month in mes, and mnogoBron
                        // is true when the bookings cover two or more distinct months.
                        val mnogoBron = bron.map { it.mesyac }.distinct().size > 1
                        sost.value = Sostoyanie.Pms(mes, bron, mnogoBron, "Брони")
                    }
                    return@Thread
                }
                val v = Vypiski.izBaytov(this, baty)
                // A lambda, so diagnostics are computed and passed to Otladka.neRazobrano only on
                // the two failure branches.
                val diag = { val dd = Vypiski.diagnostika(this, baty); Otladka.neRazobrano(this, "выписка", dd); dd }
                when {
                    v == null ->
                        Sostoyanie.Oshibka("Не смог разобрать файл. Если это скан (фото бумаги) — скачайте выписку из приложения банка файлом. Для счёта ИП лучше всего — файл для 1С (в интернет-банке: Выписка → Экспорт → 1С).\n\n" + diag())
                    v.stroki.isEmpty() ->
                        Sostoyanie.Oshibka("В файле не нашёл операций (${v.istochnik}) — похоже, другой шаблон банка. Сделайте снимок экрана этого сообщения и пришлите — добавлю. Для счёта ИП попробуйте файл для 1С.\n\n" + diag())
                    else -> {
                        val baza = Baza.poluchit(this)
                        // Widens the lookup by three days each side. A statement covering days
                        // 10–20 queries existing records from day 7 to day 23, and those records
                        // go to Vypiski.sopostavit. minOf is safe here because the empty case was
                        // handled above.
                        val mn = v.stroki.minOf { it.den }.minusDays(3)
                        val mx = v.stroki.maxOf { it.den }.plusDays(3)
                        val suschestvuyut = baza.zaDniVse(mn, mx)
                        Sostoyanie.Gotovo(v, Vypiski.sopostavit(v.stroki, suschestvuyut))
                    }
                }
            } catch (e: Throwable) {
                // Catches Throwable, so errors as well as exceptions become an Oshibka state. The
                // class name is shown when there is no message.
                Sostoyanie.Oshibka("Ошибка разбора: ${e.message ?: e.javaClass.simpleName}")
            }
            runOnUiThread { sost.value = rez }
        }.start()

        // Reading sost.value inside setContent makes the screen recompose when the worker replaces
        // the state.
        setContent { OazisTema { VypiskaEkranContent(this, sost).Content() } }
    }

    @Composable
    internal fun Ekran(sost: Sostoyanie) {
        // Keyed on sost, so a new state from the worker resets this local copy. Save buttons
        // change only the local copy, switching it to Zapisano without touching the worker's
        // state.
        var sostoyanie by remember(sost) { mutableStateOf(sost) }
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text("📥 Выписка", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            when (val s = sostoyanie) {
                is Sostoyanie.Chitayu ->
                    Row(Modifier.padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(); Spacer(Modifier.width(12.dp)); Text("Читаю и сверяю…")
                    }

                is Sostoyanie.Oshibka -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(s.tekst, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
                    Button(onClick = { finish() }) { Text("Закрыть") }
                }

                is Sostoyanie.Zapisano -> {
                    Text(s.tekst, fontSize = 16.sp, modifier = Modifier.padding(vertical = 16.dp))
                    Button(onClick = {
                        startActivity(Prilozhenie.glavnyy(this@VypiskaActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        finish()
                    }) { Text(if (Prilozhenie.etoBiznes(this@VypiskaActivity)) "Открыть «Бизнес»" else "Открыть «Деньги»") }
                }

                is Sostoyanie.Pms -> {
                    // distinct keeps first-appearance order, so with three months the span reads
                    // "3 мес. (first — last)" in row order, not sorted order.
                    val mesyacy = s.stroki.map { it.mesyac }.distinct()
                    val chto = s.chto
                    val span = if (mesyacy.size == 1)
                        "${s.mes.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))} ${s.mes.year}"
                    else "${mesyacy.size} мес. (${mesyacy.first()} — ${mesyacy.last()})"
                    val kv = s.stroki.map { it.obyekt }.distinct().size
                    val vsego = s.stroki.sumOf { it.dohod }
                    Text("🏠 $chto: $span, квартир $kv, выручка ${Summa.tekst(vsego)}",
                        modifier = Modifier.padding(vertical = 12.dp))
                    // The multi-month warning is shown only for PMS reports. Bookings with several
                    // months carry mnogo = true but get the expenses hint instead.
                    if (s.mnogo && chto == "Отчёт PMS")
                        Text("⚠️ В отчёте больше одного месяца — запишу как ${s.mes}. Для сезона лучше выгружать по месяцу.",
                            color = Color(0xFFC62828), fontSize = 13.sp)
                    if (chto.contains("Брони")) {
                        Text("В бронях нет расходов — укажите «расходы квартиры в месяц» в «Проекты и ИП → Сезон и квартиры», тогда будет прибыль.",
                            color = OazisCveta.seryy, fontSize = 13.sp)
                    }
                    // Runs on the main thread in this order: season rows, then bookings from
                    // otdelnye (returning a count), then Arenda.primenit (returning the number of
                    // payments found). The bookings part of the message appears only when the
                    // bookings count is positive.
                    Button(onClick = {
                        Sezon.zapisat(this@VypiskaActivity, s.stroki)
                        val otd = Arenda.zapisat(this@VypiskaActivity, otdelnye)
                        val nd = Arenda.primenit(this@VypiskaActivity)
                        sostoyanie = Sostoyanie.Zapisano(
                            "Записал: ${s.stroki.size} строк (квартира × месяц)" +
                            (if (otd > 0) ", броней $otd, найдено оплат $nd" else "") +
                            ". Смотрите «Проекты и ИП → Сезон и квартиры» и «Проекты → Посуточная аренда».")
                    }) { Text("✅ Записать") }
                }

                is Sostoyanie.Gotovo -> Predprosmotr(s.v, s.r,
                    obnovit = { sostoyanie = it },
                    skryt = { sostoyanie = Sostoyanie.Zapisano(it) })
            }
        }
    }

    @OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
    @Composable
    private fun Predprosmotr(v: Vypiska, reshenia: List<Vypiski.Reshenie>,
                             obnovit: (Sostoyanie) -> Unit = {},
                             skryt: (String) -> Unit) {
        // Decision codes counted here: "novaya" (new), "uzhe" (already recorded), "svoy" (transfer
        // to self).
        val novye = reshenia.count { it.chto == "novaya" }
        val uzhe = reshenia.count { it.chto == "uzhe" }
        val svoi = reshenia.count { it.chto == "svoy" }
        var vsyoRavnoZapisat by remember { mutableStateOf(false) }
        var zapisyvayu by remember { mutableStateOf(false) }
        // sverka is three-valued. Only an explicit false counts as a mismatch, while null means no
        // reconciliation, which needs no confirmation.
        val poRashozhdeniyu = v.sverka == false
        // Shows only the last four characters of a non-empty account number.
        val schetTxt = if (v.schet.isNotEmpty()) " · счёт …${v.schet.takeLast(4)}" else ""
        // Safe because Gotovo is only produced for statements with at least one line.
        val konec = " · ${denSGodom(v.stroki.minOf { it.den })} — ${denSGodom(v.stroki.maxOf { it.den })}"
        // Remembered, so enabling IP accounting hides the suggestion card immediately without
        // re-reading Biznes.vkl.
        val ipNastroen = remember { mutableStateOf(Biznes.vkl(this@VypiskaActivity)) }
        Text("${v.istochnik}$schetTxt$konec", color = OazisCveta.seryy, fontSize = 14.sp)
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            colors = CardDefaults.cardColors(containerColor = when (v.sverka) {
                true -> OazisCveta.zelenyyFon
                false -> OazisCveta.rozovyy
                else -> OazisCveta.pesok
            })
        ) { Column(Modifier.padding(12.dp)) {
            Text(when (v.sverka) { true -> "✅ Баланс сошёлся"; false -> "❗ Баланс НЕ сошёлся"; else -> "Сверка не предусмотрена" }, fontWeight = FontWeight.SemiBold)
            when (v.sverka) {
                // Без остатков в файле — строка сверки самого разбора (sverkaTekst).
                true -> Text(v.balans?.let { "Начало ${Summa.tekst(v.den1Balans ?: 0L)} + поступления ${Summa.tekst(v.prihod)} − выходящие ${Summa.tekst(v.rashod)} = конец ${Summa.tekst(it)}" } ?: v.sverkaTekst, fontSize = 13.sp)
                false -> {
                    // Expected closing balance is opening + incoming − outgoing. For example, 1000
                    // + 500 − 300 = 1200, shown next to the statement's own figure when they
                    // differ.
                    Text(v.balans?.let { "Должно быть: ${Summa.tekst((v.den1Balans ?: 0L) + v.prihod - v.rashod)}, в выписке ${Summa.tekst(it)}" } ?: v.sverkaTekst, fontSize = 13.sp)
                    Text("Возможно, пропущена или вставилась лишняя операция. Разберите выпиской вручную (CSV/XLSX в «Импорт и экспорт») — либо всё равно записать, если так и есть.", fontSize = 13.sp)
                }
                null -> Text(v.balans?.let { "Остаток: ${Summa.tekst(it)}" } ?: v.sverkaTekst, fontSize = 13.sp)
            }
        }}
        Text("Операций: ${reshenia.size} · новых: $novye · уже есть (из пушей или прошлого импорта): $uzhe${if (svoi > 0) " · переводов себе: $svoi" else ""}", fontSize = 15.sp)
        // В выписке есть переводы с ИП владельца, а учёт ИП выключен — предлагаем включить.
        if (!ipNastroen.value && !v.dlyaIp
            && Vypiski.estMoyoIp(v, Svoi.varianty(Svoi.fio(this@VypiskaActivity)))) {
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok)) {
                Column(Modifier.padding(12.dp)) {
                    Text("💼 В выписке есть переводы с вашего ИП", fontWeight = FontWeight.SemiBold)
                    Text("Включите учёт ИП — тогда «из ИП себе» будет отдельной строкой, а не «прочим доходом», и гости на смешанной карте уйдут в ИП.", fontSize = 13.sp)
                    Button(onClick = {
                        Biznes.zapisatRezhim(this@VypiskaActivity, Rezhim.USN6)
                        ipNastroen.value = true
                    }) { Text("Включить учёт ИП") }
                }
            }
        }
        if (Svoi.fio(this@VypiskaActivity).isNotBlank()) Text("Владелец: ${Svoi.fio(this@VypiskaActivity)} — переводы себе не считаются доходом и тратой",
            color = OazisCveta.seryy, fontSize = 12.sp)
        if (v.dlyaIp) Text("Это счёт ИП — всё запишется в кошелёк 💼 ИП. Переводы себе на карту — парой «взял себе из ИП».",
            color = OazisCveta.seryy, fontSize = 13.sp)
        // Переключатель владельца — только для хозяйских карт, не для счёта ИП.
        var vladelec by remember { mutableStateOf("pamyat") }
        if (!v.dlyaIp) {
            Text("Чья это карта?", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("pamyat" to "👤 ${Svoi.fio(this@VypiskaActivity).ifBlank { "Моя" }}", "zhena" to "👤 Другого человека", "obsh" to "👥 Общая").forEach { (k, t) ->
                    FilterChip(selected = vladelec == k, onClick = { vladelec = k },
                        label = { Text(t) }, modifier = Modifier.padding(2.dp))
                }
            }
        }
        if (v.neponyato.isNotEmpty()) {
            var pokazatNep by remember { mutableStateOf("") }
            Text("Не понял строк: ${v.neponyato.size} (новый вид записи в выписке?)", color = Color(0xFFC62828), fontSize = 14.sp)
        }
        // For a mismatched balance, saving stays disabled until this box is ticked.
        if (poRashozhdeniyu) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = vsyoRavnoZapisat, onCheckedChange = { vsyoRavnoZapisat = it })
            Text("Записать всё равно — проверю суммы сам", fontSize = 14.sp)
        }
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
            // zapisyvayu is never reset here. On completion skryt switches the screen to Zapisano,
            // so this preview leaves the composition.
            Button(onClick = {
                zapisyvayu = true
                // Запись идёт в фоновом потоке.
                Thread { savePredprosmotr(v, reshenia, vladelec, skryt) }.start()
            },
                enabled = !zapisyvayu && (novye + svoi > 0 || reshenia.any { it.nayden?.sostoyanie == "podtverdit" }) && (!poRashozhdeniyu || vsyoRavnoZapisat)) {
                Text(if (zapisyvayu) "Записываю…" else "✅ Записать ${novye}")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { finish() }) { Text("Отмена") }
        }
        // Lines are listed newest date first.
        LazyColumn(Modifier.fillMaxSize()) {
            items(reshenia.sortedByDescending { it.s.den }) { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // Marker priority: already recorded, then transfer to self, then a match
                    // awaiting confirmation, otherwise a new line.
                    Text(if (r.chto == "uzhe") "·" else if (r.chto == "svoy") "💼" else if (r.nayden?.sostoyanie == "podtverdit") "❓" else "➕", modifier = Modifier.width(24.dp))
                    // Falls back to the operation text when the recipient is empty.
                    Text(r.s.opisanie.ifEmpty { r.s.kategoriyaBanka }, modifier = Modifier.weight(1f))
                    Text(Summa.tekst(if (r.s.dohod) r.s.summa else -r.s.summa, znak = true), fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    /** Записывает выписку, затем дочиняет правила и чеки и сообщает итог. */
    private fun savePredprosmotr(v: Vypiska, reshenia: List<Vypiski.Reshenie>,
                                 vladelec: String, skryt: (String) -> Unit) {
        // Runs on a background thread. The two follow-up steps are wrapped in runCatching, so a
        // failure in either still lets the result be reported. showItog is posted to the UI thread
        // because skryt changes Compose state.
        val itog = Vypiski.zapisat(this, v, reshenia, vladelec)
        runCatching { Pravila.avtopochinka(this) }
        runCatching { Cheki.sopostavitOzhidayushchie(this) }
        runOnUiThread { showItog(skryt, itog, v) }
    }

    /**
     * Dates in the current year use podpisDnya. Other years use an unpadded day, a two-digit month
     * and a four-digit year.
     */
    private fun denSGodom(d: LocalDate): String =
        if (d.year == LocalDate.now().year) podpisDnya(d)
        else d.format(DateTimeFormatter.ofPattern("d.MM.yyyy"))

    private fun showItog(skryt: (String) -> Unit, itog: Vypiski.Itog, v: Vypiska) {
        val ok = itog.zapisano
        val uzhe = itog.uzhe
        val pr = itog.podtverzhdeno
        val sv = itog.svoih
        val prh = if (pr > 0) " (из них подтверждено «Проверьте»: $pr)" else ""
        var хвост = ""
        // The "ждут решения" suffix appears only for a non-IP statement while IP accounting is on.
        // For example, ok = 5, uzhe = 2, pr = 0, sv = 1 on an IP statement gives "Записано: 5. Уже
        // были: 2. Переводов себе: 1."
        if (sv > 0) хвост = ". Переводов себе: $sv" + (if (v.dlyaIp || !Biznes.vkl(this)) "" else " — ждут решения в «Проверьте»")
        skryt("Записано: $ok. Уже были: $uzhe$prh$хвост.")
    }

}
