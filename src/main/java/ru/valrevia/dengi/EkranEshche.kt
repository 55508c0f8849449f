/*
 * Builds the "more" screen: a search field on top, then groups of settings sections, the theme
 * picker, and collapsible extra blocks ending with sharing and app info. The query in poisk drives
 * everything below it. Matches from other tabs become clickable cards, and sections on this tab
 * stay visible only if Navigaciya.nayti reports a hit whose razdel equals the section code. Group
 * headers, the theme picker and the extra blocks are hidden while the query is non-blank.
 * Navigaciya.poiskEshche hands in an initial query that is used once.
 */
package ru.valrevia.dengi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every check below repeats Navigaciya.nayti with the same query, so one composition with a
 * non-blank query calls it once for the cards and once per razdelVidim check.
 */
@Composable fun EkranEshche() {
    val ctx = LocalContext.current
    // поиск по разделам и их полям
    val poisk = rememberSaveable { mutableStateOf("") }

    // если навигация передала поисковую строку — подставляем её в поиск
    val zapros = Navigaciya.poiskEshche
    // The effect restarts only when the value read at composition changes. It copies a pending
    // query into poisk and then sets the field to null, so the same handed-in query is applied
    // only once.
    LaunchedEffect(zapros) {
        Navigaciya.poiskEshche?.let { poisk.value = it; Navigaciya.poiskEshche = null }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        OutlinedTextField(
            value = poisk.value, onValueChange = { poisk.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Найти поле", color = OazisCveta.seryy) },
            trailingIcon = { if (poisk.value.isNotEmpty()) TextButton(onClick = { poisk.value = "" }) { Text("×") } },
            singleLine = true
        )

        // Результаты поиска с других вкладок.
        if (poisk.value.isNotBlank()) {
            val naydeno = Navigaciya.nayti(poisk.value)
            // Hits on the "eshche" tab are left out because they show up below as this screen's
            // own sections. A card click opens the hit and clears the query, which brings the full
            // screen back.
            naydeno.filter { it.vkladka != "eshche" }.forEach { obl ->
                Card(
                    onClick = { Navigaciya.otkryt(obl); poisk.value = "" },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(obl.imya, fontWeight = FontWeight.SemiBold)
                        Text(obl.gde, fontSize = 12.sp, color = OazisCveta.seryy)
                    }
                }
            }
            // This checks the unfiltered list. If every hit is on "eshche", no cards appear and
            // this message is also skipped, while the matching sections show below.
            if (naydeno.isEmpty()) Text(
                "Ничего не нашёл. Попробуйте другое слово.",
                Modifier.padding(top = 6.dp), fontSize = 13.sp, color = OazisCveta.seryy
            )
        }

        // Раздел виден без поиска или если поиск нашёл его поле на этой вкладке.
        val razdelVidim: (String) -> Boolean = { kod ->
            if (poisk.value.isBlank()) true
            else Navigaciya.nayti(poisk.value).any { it.razdel == kod && it.vkladka == "eshche" }
        }

        // Without a query razdelVidim returns true for every code, so all sections render. With a
        // query only sections whose code appears among the "eshche" hits render.
        if (poisk.value.isBlank()) KartochkaOtdelnyh()
        Gruppa(poisk, "ОТКУДА ДАННЫЕ")
        if (razdelVidim("banki")) RazdelBankov()
        if (razdelVidim("ostatki")) RazdelOstatkov()
        if (razdelVidim("karty")) RazdelKart()
        if (razdelVidim("fayly")) RazdelFaylov()
        // Both this and the line above use the code "fayly", so a hit in that section shows both
        // blocks together.
        if (razdelVidim("fayly")) RazdelOchistki()
        // Чеки и документы из почты (IMAP).
        if (razdelVidim("pochta")) RazdelPochty()
        if (razdelVidim("pochta")) RazdelVseyPochty()
        // Т-Бизнес — только если ведётся бизнес.
        if (razdelVidim("tbiznes") && Prilozhenie.vedetBiznes(ctx)) RazdelTBiznesa()
        if (razdelVidim("pravila")) RazdelPravil()

        // Gruppa returns at once while a query is entered, so the header text disappears and the
        // sections below remain.
        Gruppa(poisk, "НАСТРОЙКИ")
        if (razdelVidim("zarplata")) BlokZarplaty(ctx)
        if (razdelVidim("ip")) RazdelBiznesa()
        if (razdelVidim("golos")) RazdelGolosa()

        // 🎨 Тема — скрывается при поиске.
        if (poisk.value.isBlank()) {
            // A chip counts as selected when Tema.rezhim equals its code. A click passes that code
            // to Tema.zapisat.
            Razdel("🎨", "Тема") {
                Row {
                    listOf("svet" to "Светлая", "temn" to "Тёмная", "sistema" to "Как в телефоне")
                        .forEach { (kod, nadpis) ->
                            FilterChip(
                                selected = Tema.rezhim == kod,
                                onClick = { Tema.zapisat(ctx, kod) },
                                label = { Text(nadpis) }
                            )
                            // Each chip is followed by a spacer, including the last one.
                            Spacer(Modifier.width(6.dp))
                        }
                }
            }
        }

        // While searching, semya is the only extra section that can appear. The other extra blocks
        // are not composed.
        if (poisk.value.isNotBlank()) {
            // При поиске из дополнительных разделов показывается только семья, если нашлась.
            if (razdelVidim("semya")) RazdelSemi()
        } else {
            // дополнительные разделы — по умолчанию свёрнуты
            val dopolnitelnoe = rememberSaveable { mutableStateOf(false) }
            // The expanded flag lives inside the else branch. When a query is entered, the branch
            // leaves composition and the saved flag is discarded, so it starts collapsed again
            // after the search is cleared.
            TextButton(
                onClick = { dopolnitelnoe.value = !dopolnitelnoe.value },
                Modifier.padding(top = 10.dp)
            ) {
                Text(
                    if (dopolnitelnoe.value) "▲ Свернуть дополнительное"
                    else "▼ Дополнительно: копилки и долги, семья, подписка, пример",
                    fontSize = 14.sp
                )
            }
            if (dopolnitelnoe.value) {
                Razdel("🐷", "Копилки и долги друзьям") {
                    // Копилки и долги — на своей вкладке «celi».
                    TextButton(onClick = { Navigaciya.vkladka = "celi" }) { Text("Открыть копилки и долги ›") }
                }
                // Inside this branch the query is always blank, so razdelVidim here always returns
                // true.
                if (razdelVidim("semya")) RazdelSemi()
                Razdel("🎤", "Что можно сказать") { }
                BlokPrivatnosti()
                BlokPrimera()
                BlokPodpiski()
                BlokKodaDostupa()
                Testery.BlokVedushchego(ctx)
            }
            // Окно «Поделиться» открывается по кнопке.
            var podelitsya = remember { mutableStateOf(false) }
            Razdel("📤", "Поделиться приложением") {
                Text(
                    "Отправить «Деньги» другу или родным — тестовую версию по приглашению " +
                    "или обычную, как в RuStore.",
                    fontSize = 14.sp
                )
                Button(onClick = { podelitsya.value = true }) { Text("Поделиться") }
            }
            // The flag uses remember, not rememberSaveable, so an open share window does not
            // survive a configuration change. The callback resets the flag to close it.
            if (podelitsya.value) Podelitsya.Okno(ctx) { podelitsya.value = false }
            Razdel("ℹ️", "О приложении") {
                Text("Оазис · Деньги 1.52 · проверочная", fontSize = 14.sp)
                // remember has no keys here, so the count is read once when this block enters
                // composition. It is not read again until the block leaves composition and comes
                // back.
                val skolko = remember { Baza.poluchit(ctx).skolko() }
                Text("Записей в телефоне: $skolko", fontSize = 13.sp, color = OazisCveta.seryy)
                Obnovlenie.Knopka(ctx)
                // Отчёт для сообщения об ошибке собирается в фоне и показывается в окне.
                var oshibka by remember { mutableStateOf<String?>(null) }
                TextButton(onClick = {
                    Thread {
                        // The report is built on a new background thread. Posting to the main
                        // looper makes the state write happen on the UI thread. Repeated taps
                        // start separate threads, and the last post to arrive wins.
                        val tekst = Otladka.otchet(ctx)
                        Handler(Looper.getMainLooper()).post { oshibka = tekst }
                    }.start()
                }) { Text("📋 Сообщение об ошибке") }
                // The dialog shows while a report is held. Copy places the text on the clipboard
                // under the label "ошибка", shows a toast and clears the state. The field is
                // read-only and ignores edits, and its height stays between 180 and 360 dp.
                oshibka?.let { tekst ->
                    AlertDialog(
                        onDismissRequest = { oshibka = null },
                        confirmButton = {
                            TextButton(onClick = {
                                val bufer = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                bufer.setPrimaryClip(ClipData.newPlainText("ошибка", tekst))
                                Toast.makeText(ctx, "Скопировано", Toast.LENGTH_SHORT).show()
                                oshibka = null
                            }) { Text("Скопировать") }
                        },
                        dismissButton = {
                            TextButton(onClick = { oshibka = null }) { Text("Закрыть") }
                        },
                        title = { Text("Сообщение об ошибке") },
                        text = {
                            OutlinedTextField(
                                value = tekst, onValueChange = {},
                                readOnly = true,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 360.dp),
                                textStyle = TextStyle(fontSize = 12.sp)
                            )
                        }
                    )
                }
            }
        }
    }
}

// Заголовок группы разделов; при поиске не показывается.
@Composable
private fun Gruppa(poisk: MutableState<String>, nadpis: String) {
    // Returns before drawing anything whenever the query contains non-whitespace characters.
    if (poisk.value.isNotBlank()) return
    Text(nadpis, Modifier.padding(top = 6.dp), fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold, color = OazisCveta.seryy)
}
