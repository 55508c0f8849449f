/*
 * Shows the "Что сделать" card: a to-do list loaded off the main thread, a one-time "what's new"
 * panel and a notice about a repaired statement. The list comes from Dela.spisok when the
 * composable enters composition and again whenever key changes. The two flags come from
 * SharedPreferences "dengi" once per composition, and button taps update both the preferences and
 * the state so the card redraws at once. The card disappears entirely when there are no to-dos,
 * the notice is dismissed and the panel has been acknowledged.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Карточка «Что сделать»: список дел + вежливая починка сломавшейся выписки + новое в 1.52.

// Список «новое в 1.52».
val NOVOE = listOf(
    "Над строкой ввода — на какой день записать (Сегодня / Вчера / 📅 календарь), кнопки «＋ Расход» и «＋ Доход»",
    "Выписка сама берёт ваше ФИО из шапки и предлагает включить ИП — переводы себе и «из ИП» больше не станут доходом",
    "Новый облик: яркая шапка «Сегодня можно», быстрые кнопки, счета карточками, лента по дням",
    "«Итоги»: кольцо расходов по категориям и цвет у каждой категории",
    "💰 Мои деньги сейчас: остатки карт обновляются сами из сообщений банков",
    "«Можно сегодня» — от реальных денег, кредитки, наличные, кредиты",
    "«Ещё → Очистить и начать заново», загрузка выписок вернулась",
)

@Composable
fun KartochkaDel(key: Int) {
    val context = LocalContext.current
    val dela = remember { mutableStateOf(emptyList<Delo>()) }
    // If Dela.spisok throws, runCatching turns the failure into an empty list, so the list part
    // hides instead of crashing. A new key cancels the running load and starts a fresh one.
    LaunchedEffect(key) { dela.value = withContext(Dispatchers.IO) { runCatching { Dela.spisok(context) }.getOrDefault(emptyList()) } }

    val prefs = context.getSharedPreferences("dengi", Context.MODE_PRIVATE)
    // The panel counts as seen when Prilozhenie.vnutri returns true or the stored "novoe_videl"
    // equals 64, the value the "Понятно" button writes. Because remember reads this only once,
    // changes made elsewhere appear only after the card leaves composition.
    val novoeVidel = remember { mutableStateOf(Prilozhenie.vnutri(context) || prefs.getInt("novoe_videl", 0) == 64) }
    // A missing key and a null both become "", and the code treats an empty string as "no repair
    // notice".
    val pochinka = remember { mutableStateOf(prefs.getString("pochinka", "") ?: "") }
    val vse = remember { mutableStateOf(false) }
    // All three must hold. For example, no to-dos and no notice while the panel is unseen still
    // renders the panel.
    if (dela.value.isEmpty() && novoeVidel.value && pochinka.value.isEmpty()) return  // всё сделано и сказано — карточка скрывается

    // «✨ Что нового в 1.52» — одноразово, сворачиваемо
    val raskryto = remember { mutableStateOf(false) }
    if (!novoeVidel.value) {
        Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = OazisCveta.myatnyy)) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("✨ Что нового в 1.52", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { raskryto.value = !raskryto.value }) { Text(if (raskryto.value) "Свернуть" else "Смотреть", fontSize = 13.sp) }
                }
                if (raskryto.value) {
                    NOVOE.forEach { Text("• $it", fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp)) }
                    // Setting state right after writing the preference hides the panel immediately
                    // without re-reading preferences.
                    TextButton(onClick = { prefs.edit().putInt("novoe_videl", 64).apply(); novoeVidel.value = true }) { Text("Понятно") }
                }
            }
        }
    }

    // Reached while the panel may still be visible above, so only the section is skipped here.
    if (dela.value.isEmpty() && pochinka.value.isEmpty()) return  // дел и починки нет — раздел не показывается
    // The count in the title is the full list size, even when the list is collapsed to four rows.
    Razdel("✅", "Что сделать (${dela.value.size})") {
        if (pochinka.value.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🛠 Починил: ${pochinka.value}", fontSize = 13.sp, color = OazisCveta.zelenyyTemnyy, modifier = Modifier.weight(1f))
            // Removing the key lets the next read fall back to "", which keeps the notice hidden
            // after a restart.
            TextButton(onClick = { prefs.edit().remove("pochinka").apply(); pochinka.value = "" }) { Text("Ок", fontSize = 13.sp) }
        }
        // With 6 to-dos, collapsed mode shows the first 4 and the button reads "Все дела (6) →".
        val pokazat = if (vse.value) dela.value else dela.value.take(4)
        pokazat.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${d.emoji} ${d.tekst}", fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The list is not reloaded after a tap and refreshes only when key changes.
                TextButton(onClick = { d.sdelat(context) }) { Text(d.knopka, fontSize = 13.sp) }
            }
        }
        if (dela.value.size > 4) TextButton(onClick = { vse.value = !vse.value }) {
            Text(if (vse.value) "Свернуть" else "Все дела (${dela.value.size}) →", fontSize = 13.sp)
        }
    }
}
