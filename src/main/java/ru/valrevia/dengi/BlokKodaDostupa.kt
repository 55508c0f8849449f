/*
 * Reads the paid flag once from shared preferences, then lets the user type a code and checks its
 * trimmed text with SluzhbaKodov.proverit on a background thread. The button is disabled while the
 * field is blank or a check is running. The returned answer is kept in state and shown green if
 * accepted, red otherwise.
 */
package ru.valrevia.dengi

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import ru.valrevia.licenziya.SluzhbaKodov

/**
 * Блок «Код доступа»: код оплаты или код от друга проверяет служба кодов.
 * Признак оплаты (dengi / oplacheno) здесь только читается.
 */
@Composable
fun BlokKodaDostupa() {
    val c = LocalContext.current
    // Remembered with no key, so the flag is read only on first composition, and a later change in
    // preferences doesn't update the paid line while this block stays shown.
    val oplacheno = remember {
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).getBoolean("oplacheno", false)
    }
    var kod by remember { mutableStateOf("") }
    var otvet by remember { mutableStateOf<SluzhbaKodov.Otvet?>(null) }
    var proveryayu by remember { mutableStateOf(false) }
    Razdel("🔑", "Код доступа") {
        if (oplacheno) Text("✅ Доступ оплачен", fontSize = 14.sp)
        Text("Оплатили «Деньги» или получили код от друга — введите его здесь.", fontSize = 13.sp)
        OutlinedTextField(kod, { kod = it }, label = { Text("Код") }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        // Setting proveryayu before the thread starts blocks a second press until the answer is
        // posted back.
        Button(enabled = kod.isNotBlank() && !proveryayu, onClick = {
            proveryayu = true
            val k = kod.trim()
            // Проверка идёт в фоне, ответ показывается на главном потоке.
            Thread {
                val o = SluzhbaKodov.proverit(k)
                Handler(Looper.getMainLooper()).post { otvet = o; proveryayu = false }
            }.start()
        }) { Text(if (proveryayu) "Проверяю…" else "Проверить код") }
        // Nothing shows until the first check returns, and each later check replaces the previous
        // answer.
        otvet?.let {
            Text(it.soobshchenie, color = if (it.prinyat) OazisCveta.zelenyyTemnyy else Color(0xFFC62828),
                fontSize = 13.sp)
        }
    }
}
