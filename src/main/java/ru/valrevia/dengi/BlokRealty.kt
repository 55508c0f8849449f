/*
 * A Compose card for entering RealtyCalendar credentials and starting a sync. Login, password,
 * status text, a busy flag and an expanded flag live in remembered state.
 * RealtyCalendar.nastroen(ctx) is read during composition to pick the header suffix, the toggle,
 * the password label, the button's enabled rule and whether disconnect appears. Pressing the
 * button saves credentials with zapisat, runs sinhr on a worker thread, then posts the result back
 * to the main looper, where status is shown, the card collapses and gotovo fires.
 */
package ru.valrevia.dengi

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Карточка RealtyCalendar: подключить или отключить учётку, поля логина, пароля и статуса.
@Composable
fun BlokRealty(gotovo: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Подставляем только сохранённый ЛОГИН; поле пароля всегда начинается пустым.
    var login by remember { mutableStateOf(RealtyCalendar.login(ctx)) }
    var parol by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(RealtyCalendar.status(ctx)) }
    // This is true while the sync thread runs; it disables the button and swaps its label.
    var idet by remember { mutableStateOf(false) }
    // Блок раскрыт, только пока настройки нет; после подключения сворачивается. ✎ — сменить.
    var otkryt by remember { mutableStateOf(!RealtyCalendar.nastroen(ctx)) }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔗 RealtyCalendar" + (if (RealtyCalendar.nastroen(ctx)) " · подключён" else ""), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The toggle appears only once configured, because until then otkryt starts true
                // and the fields stay visible.
                if (RealtyCalendar.nastroen(ctx)) TextButton(onClick = { otkryt = !otkryt }) { Text(if (otkryt) "Скрыть" else "✎ Сменить") }
            }
            if (otkryt) {
                Text("Брони сами: квартиры, даты, суммы, площадки — раз в день. Имена и телефоны гостей не сохраняются. Логин и пароль хранятся зашифрованными в телефоне.", fontSize = 12.sp)
                OutlinedTextField(value = login, onValueChange = { login = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
                OutlinedTextField(
                    value = parol,
                    onValueChange = { parol = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (RealtyCalendar.nastroen(ctx)) "Пароль (не меняй — поставь новый, только если сменил)" else "Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                // The button is enabled only if nothing is running, the login is non-blank, and
                // either a password was typed or a setup already exists. For example, with
                // nastroen true and parol empty, the button is enabled.
                Button(onClick = {
                    RealtyCalendar.zapisat(ctx, login, parol)
                    parol = ""          // сразу убрали пароль из поля
                    // Логин и выгрузка — в отдельном потоке, результат возвращается в UI через Handler.post.
                    idet = true
                    Thread {
                        // sinhr blocks on this worker thread rather than the UI thread; its
                        // returned string becomes the new status.
                        val srk = RealtyCalendar.sinhr(ctx)
                        // Compose state writes and gotovo run on the main thread via this post.
                        Handler(Looper.getMainLooper()).post {
                            status = srk; idet = false; otkryt = false
                            gotovo()    // загрузка закончена → сообщаем вызывающему
                        }
                    }.start()
                }, enabled = !idet && login.isNotBlank() && (parol.isNotBlank() || RealtyCalendar.nastroen(ctx))) { Text(if (idet) "Подключаю…" else "Подключить и загрузить") }
                if (RealtyCalendar.nastroen(ctx)) KnopkaUdalit("Отключить", "RealtyCalendar", OazisCveta.seryy, "Логин и пароль удалятся из телефона; брони останутся.") { RealtyCalendar.zabyt(ctx); status = ""; otkryt = true }
            }
            if (status.isNotEmpty()) Text(status, color = OazisCveta.zelenyyTemnyy, fontSize = 12.sp)
        }
    }
}
