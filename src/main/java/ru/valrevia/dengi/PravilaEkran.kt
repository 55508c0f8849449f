/*
 * Builds Compose pieces for a money app: a distribution-rules section with a dialog for making a
 * rule, a battery-restriction hint card, and a block that matches installed subscription apps
 * against recent charges. RazdelPravil keeps a version counter; the rule list, the suggestions and
 * the per-rule counts of hidden records are remembered against that counter, so bumping it reloads
 * all three. The dialog is shown only while a Pravilo is held in state, and it reports back
 * through callbacks. All data comes from Baza, Pravila, Proekty and PodpiskiPrilozheniy, called
 * directly inside composition.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// --- Правила распределения ---
@Composable
fun RazdelPravil() {
    val context = LocalContext.current
    // izm, novoe and itog are kept as state objects rather than only delegated vars because they
    // are handed to RazdelPravilContent; the local delegates read and write the same state.
    val izm = remember { mutableIntStateOf(0) }
    var versiya by izm
    // Keyed on versiya, so rules reload only when the counter changes, e.g. after a save moves it
    // from 0 to 1.
    val pravila = remember(versiya) { Pravila.vse(context) }
    // Подсказки из операций за последние полгода
    val obr = remember(versiya) {
        // Looks back six months up to today, leaves hidden records out, and is recomputed together
        // with the rules.
        Pravila.podskazki(Baza.poluchit(context).zaDniKromeSkrytyh(
            LocalDate.now().minusMonths(6), LocalDate.now()), pravila)
    }
    // Null means no dialog; a non-null Pravilo opens OknoPravila with that rule's fields as
    // starting values.
    val novoe = remember { mutableStateOf<Pravilo?>(null) }
    var pravilo by novoe
    // Holds the result message that the dialog's gotovo callback writes.
    val itog = remember { mutableStateOf("") }
    var soobsh by itog

    // Сколько скрытых записей помечено каждым правилом (метка |pr:ID|)
    val schetchiki = remember(versiya) {
        // The count comes from hidden records, not from the rules themselves.
        val baza = Baza.poluchit(context)
        baza.skrytye().mapNotNull {
            // Takes the digits of the first |pr:N| tag; records without a tag, or whose digits
            // overflow Long, are dropped by mapNotNull. Two records tagged |pr:5| and one tagged
            // |pr:7| give {5=2, 7=1}.
            Regex("""\|pr:(\d+)\|""").find(it.syroe)?.groupValues?.get(1)?.toLongOrNull()
        }.groupingBy { it }.eachCount()
    }

    // Содержимое раздела — RazdelPravilContent: подсказки, правила, шаблоны; окно правила
    // открывается через novoe (pravilo), обновление — через izm (versiya).
    Razdel("🧭", "Правила распределения") {
        // RazdelPravilContent returns a function, which is applied here to Razdel's content scope.
        RazdelPravilContent(obr, pravila, schetchiki, novoe, context, itog, izm).invoke(this)
    }

    // Cancelling only clears the held rule. Saving also stores the message and bumps versiya, so
    // rules, suggestions and counts are all recomputed.
    pravilo?.let { tek ->
        OknoPravila(
            pravilo = tek,
            zakryt = { pravilo = null },
            gotovo = { tekst ->
                pravilo = null
                soobsh = tekst
                versiya++
            },
        )
    }
}

/** Окно создания/правки правила. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OknoPravila(pravilo: Pravilo, zakryt: () -> Unit, gotovo: (String) -> Unit) {
    val context = LocalContext.current
    // The fields are copied from pravilo once, when the dialog enters composition; edits stay
    // local until Save.
    var soderzhit by remember { mutableStateOf(pravilo.soderzhit) }
    var destv by remember { mutableStateOf(pravilo.deystvie) }
    var znach by remember { mutableStateOf(pravilo.znachenie) }
    var tolkoRashod by remember { mutableStateOf(pravilo.tolkoRashod) }
    var tolkoIp by remember { mutableStateOf(pravilo.tolkoIp) }
    // Applying to past records is on by default.
    var primenitKProshlym by remember { mutableStateOf(true) }
    // Rebuilt on every recomposition from the current fields with id 0; it feeds the count, the
    // checks and the save.
    val probnoe = Pravilo(0, soderzhit, tolkoRashod, tolkoIp, destv, znach)
    // Recounted only when the matching inputs change, not when the action or value changes.
    val skolkoZatronet = remember(soderzhit, tolkoRashod, tolkoIp) {
        // Text shorter than three characters after trim skips the query, so "ab" shows 0.
        if (soderzhit.trim().length < 3) 0
        else Pravila.skolkoZatronet(context, probnoe)
    }
    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text("Правило") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = soderzhit, onValueChange = { soderzhit = it },
                    label = { Text("Если в описании или профиле") }, singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // These flags narrow matching and are keys of skolkoZatronet.
                    Checkbox(checked = tolkoRashod, onCheckedChange = { tolkoRashod = it })
                    Text("только расходы", fontSize = 13.sp)
                    Checkbox(checked = tolkoIp, onCheckedChange = { tolkoIp = it })
                    Text("только 💼 ИП", fontSize = 13.sp)
                }
                Text("Что сделать", color = OazisCveta.seryy, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A wallet chip is selected only when both the action and the value match, and
                    // a click sets both.
                    FilterChip(
                        selected = destv == "koshelek"
                                && znach == "lichnoe",
                        onClick = { destv = "koshelek"; znach = "lichnoe" },
                        label = { Text("🏠 Личное") },
                    )
                    FilterChip(
                        selected = destv == "koshelek" && znach == "ip",
                        onClick = { destv = "koshelek"; znach = "ip" },
                        label = { Text("💼 ИП") },
                    )
                    // Leaving a wallet, piggy-bank or project choice selects the first category, so
                    // znach never holds anything but a category name under "kategoriya".
                    FilterChip(
                        selected = destv == "kategoriya",
                        onClick = {
                            destv = "kategoriya"
                            if (Kategorii.VSE.none { it.nazvanie == znach })
                                znach = Kategorii.VSE.first().nazvanie
                        },
                        label = { Text("🏷️ Категория") },
                    )
                    // Only the two wallet values are cleared, so a wallet name never becomes a
                    // piggy-bank name; any other text, such as a category name, stays.
                    FilterChip(
                        selected = destv == "kopilka",
                        onClick = {
                            destv = "kopilka"
                            if (znach == "lichnoe" || znach == "ip") znach = ""
                        },
                        label = { Text("🏦 В копилку") },
                    )
                    // Same clearing as for the piggy bank, so a wallet value is not left standing
                    // in place of a project uid.
                    FilterChip(
                        selected = destv == "proekt",
                        onClick = {
                            destv = "proekt"
                            if (znach == "lichnoe" || znach == "ip") znach = ""
                        },
                        label = { Text("🏗️ В проект") },
                    )
                }
                // The second-level picker depends on the action; an action outside these four
                // shows nothing here.
                when (destv) {
                    "kategoriya" -> FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // distinct drops repeated category names; the label, emoji included, is
                        // cut to 20 characters.
                        for (k in Kategorii.VSE.map { it.nazvanie }.distinct()) FilterChip(
                            selected = znach == k, onClick = { znach = k },
                            label = { Text("${Kategorii.emoji(k)} $k".take(20)) },
                        )
                    }
                    "proekt" -> FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Loaded once each time this branch enters composition; closed projects
                        // are left out. znach stores the uid, while the chip shows at most 18
                        // characters of the name.
                        val proekty = remember {
                            Proekty.vse(context).filter {
                                !it.zakryt
                            }
                        }
                        // With no projects, znach keeps whatever it held; after a wallet choice it
                        // is blank, so Save returns early.
                        if (proekty.isEmpty()) {
                            Text("Нет проектов", color = OazisCveta.seryy, fontSize = 12.sp)
                        } else proekty.forEach { p ->
                            FilterChip(
                                selected = znach == p.uid,
                                onClick = { znach = p.uid },
                                label = { Text(p.imya.take(18)) },
                            )
                        }
                    }
                    "kopilka" -> OutlinedTextField(
                        value = znach, onValueChange = { znach = it },
                        label = { Text("Название копилки") }, singleLine = true,
                    )
                    "koshelek" -> Row {
                        FilterChip(
                            selected = znach == "ip",
                            onClick = { znach = "ip" },
                            label = { Text("💼 ИП") },
                        )
                        Spacer(Modifier.width(6.dp))
                        FilterChip(
                            selected = znach == "lichnoe",
                            onClick = { znach = "lichnoe" },
                            label = { Text("🏠 Личное") },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = primenitKProshlym,
                        onCheckedChange = { primenitKProshlym = it },
                    )
                    // The number shown is the match count whether or not the box is ticked.
                    Text("Применить и к прошлым записям ($skolkoZatronet)", fontSize = 13.sp)
                }
                if (destv == "kopilka") {
                    Text("Такие записи перестанут считаться тратами, а сумма ляжет в копилку.",
                        color = OazisCveta.seryy, fontSize = 12.sp)
                }
                // Six months of non-hidden records, loaded once per dialog and used by both checks
                // below.
                val rod = remember { Baza.poluchit(context).zaDniKromeSkrytyh(
                    LocalDate.now().minusMonths(6), LocalDate.now()) }
                // Each comma-separated part is trimmed and tested on its own, so "1234, копилка"
                // tests "1234" and "копилка"; a single hit is enough.
                val pohozheNaKartu = soderzhit.split(",").map { it.trim() }
                    .any { Pravila.etoNomerKarty(it, rod) }
                val opasno = remember(soderzhit, destv) {
                    // Checked on the trimmed lowercase text with tolkoRashod fixed to true and
                    // tolkoIp to false. It is keyed only on text and action, so changing znach
                    // alone does not recheck. A non-null result is the reason shown.
                    Pravila.opasno(Pravilo(0, soderzhit.trim().lowercase(), true, false, destv, znach), rod)
                }
                opasno?.let {
                    Text(
                        "⛔ Такое правило не сохраню: $it. Укажите слова назначения перевода " +
                                "(«на накопительный», «копилка») или номер договора.",
                        color = Color(0xFFC62828), fontSize = 13.sp,
                    )
                }
                // Either condition shows the warning: 61 matches warn even without the card hint,
                // which is appended only when pohozheNaKartu is set.
                if (pohozheNaKartu || skolkoZatronet > 60) {
                    Text(
                        "⚠️ Затронет $skolkoZatronet записей." +
                        if (pohozheNaKartu) " «${soderzhit.trim()}» есть почти во всех операциях " +
                                "— похоже, это номер ВАШЕЙ КАРТЫ, а не счёт-копилка. Лучше указать " +
                                "слова назначения перевода («на накопительный», «копилка»)." else "",
                        color = Color(0xFFC62828), fontSize = 13.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (soderzhit.trim().length < 3 || znach.isBlank()) return@TextButton
                val osnova = Baza.poluchit(context)
                    .zaDniKromeSkrytyh(LocalDate.now().minusMonths(6), LocalDate.now())
                if (Pravila.opasno(probnoe, osnova) != null) return@TextButton
                val id = Pravila.dobavit(context, probnoe)
                // Применяем к истории ТО правило, что лежит в базе
                val fakt = if (primenitKProshlym) {
                    // Save returns silently when the text is under three characters or znach is
                    // blank. It then reloads six months of records and refuses if Pravila.opasno
                    // flags probnoe as typed. Otherwise dobavit stores the rule and returns its
                    // id, and the copy applied to history carries that id and trimmed lowercase
                    // text. The number of changed records is reported through gotovo.
                    Pravila.primenitKProshlym(context, probnoe.copy(
                        id = id, soderzhit = probnoe.soderzhit.trim().lowercase()))
                } else 0
                gotovo("Правило сохранено" +
                        if (fakt > 0) ", изменено прошлых записей: $fakt." else ".")
            }) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = zakryt) { Text("Отмена") }
        },
    )
}

/** Подсказка снять ограничение батареи: иначе система может усыплять приложение,
 *  и оплаты пропускаются. */
@Composable
fun KartochkaBatarei() {
    val context = LocalContext.current
    // The power manager can be null.
    val upravlenie = remember { context.getSystemService(PowerManager::class.java) }
    // Read once from the "dengi" preferences and kept in state, so hiding takes effect without a
    // reload.
    var skryto by remember {
        mutableStateOf(
            context.getSharedPreferences("dengi", Context.MODE_PRIVATE)
                .getBoolean("batareya_skryt", false)
        )
    }
    // Уже освобождено от оптимизации, или пользователь сам закрыл подсказку —
    // не шумим.
    if (skryto || upravlenie?.isIgnoringBatteryOptimizations(context.packageName) != false) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "🔋 Телефон может «усыплять» ${Prilozhenie.imya(context)} — тогда оплаты пропускаются",
                fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
            )
            Text(
                "Снимите ограничение батареи для ${Prilozhenie.imyaR(context)}. На Huawei ещё: " +
                    "Настройки → Батарея → Запуск приложений → ${Prilozhenie.imya(context)} → " +
                    "«Вручную», включить все три.",
                fontSize = 13.sp,
            )
            Row(verticalAlignment = Alignment.Top) {
                // First tries the battery-optimization list. If no activity handles it,
                // startActivity throws and the fallback opens this package's app details page.
                TextButton(onClick = {
                    try {
                        context.startActivity(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        )
                    } catch (e: Exception) {
                        // Если этот экран не открылся — ведём в обычные настройки приложения.
                        context.startActivity(Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ))
                    }
                }) { Text("Открыть настройки") }
                // Setting the state hides the card at once, and the stored flag hides it on later
                // launches too; apply writes in the background.
                TextButton(onClick = {
                    skryto = true
                    context.getSharedPreferences("dengi", Context.MODE_PRIVATE)
                        .edit().putBoolean("batareya_skryt", true).apply()
                }) { Text("Скрыть") }
            }
        }
    }
}

/** Блок сторонних приложений с подпиской (телефон и т.п.): установлено ли и
 *  сколько списывается за последние 3 месяца. Чужие приложения не
 *  открываем — только записи своей книги. */
@Composable
fun BlokPodpisokPrilozheniy() {
    val context = LocalContext.current
    // Computed once per composition entry. zaDni over three months is used here, so unlike the
    // rules section it does not exclude hidden records; sverit matches installed app names against
    // these records.
    val stroki = remember {
        PodpiskiPrilozheniy.sverit(
            PodpiskiPrilozheniy.imena(context),
            Baza.poluchit(context).zaDni(LocalDate.now().minusMonths(3), LocalDate.now())
        )
    }
    // With no rows, nothing is drawn, not even the heading.
    if (stroki.isEmpty()) return
    Text(
        "📱 Сервисы с подпиской: телефон и списания",
        modifier = Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold,
    )
    for (s in stroki) {
        // A service is flagged when it has charges but no installed app: 3 charges with
        // ustanovleno false give the warning sign, red text and the trailing question.
        val voprosy = s.spisaniy > 0 && !s.ustanovleno
        val metka = buildString {
            append(if (voprosy) "⚠️ " else "• ").append(s.servis).append(": ")
            append(if (s.ustanovleno) "приложение есть" else "приложения нет")
            append(" · ")
            // With zero charges the line says none were seen; otherwise it shows the count and the
            // monthly estimate from vMesyac formatted by Summa.tekst.
            append(if (s.spisaniy > 0)
                "списаний за 3 мес. ${s.spisaniy}, ~${Summa.tekst(s.vMesyac)}/мес"
            else "списаний не вижу")
            if (voprosy) append(" — платите за то, чего нет на телефоне?")
        }
        Text(metka, color = if (voprosy) Color(0xFFC62828) else OazisCveta.tekst, fontSize = 13.sp)
    }
    Text(
        "Чужие приложения «Деньги» не открываем: смотрим только список установленного " +
        "и ваши списания.",
        color = OazisCveta.seryy, fontSize = 11.sp,
    )
}
