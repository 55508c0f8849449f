/*
 * Builds a settings card for a rent charge, plus small shared Compose pieces: a text-styled
 * button, a numeric field, an amount row and a heading. The card fills its fields from the project
 * settings, which store amounts in kopecks, and shows them as whole rubles. On save it copies the
 * settings JSON and writes the parsed amounts and the keyword. It then stores the copy with
 * Proekty.zapisatNastroyki. Next it runs PlatezhArendy.proshlye on a background thread and posts
 * the returned count back to the main thread. There it shows the result and calls gotovo.
 */
package ru.valrevia.dengi

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Modifier order matters here. clip comes before clickable, so the press ripple stays inside the
 * rounded corners. padding comes after clickable, so the padded area is also tappable.
 */
@Composable
fun Knopka(podpis: String, kliknuli: () -> Unit) {
    Text(
        text = podpis,
        color = LocalContentColor.current,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = kliknuli)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    )
}

/**
 * Each edit stores the new text and flips citatel. Anything reading citatel therefore sees a
 * change on every keystroke, even when the text is the same length or value.
 */
@Composable
private fun PoleSumma(
    ochkoRef: MutableState<String>,
    opis: String,
    podpis: String,
    citatel: MutableState<Boolean>
) {
    OutlinedTextField(
        value = ochkoRef.value,
        onValueChange = {
            ochkoRef.value = it
            citatel.value = !citatel.value
        },
        label = { Text(podpis) },
        placeholder = { Text(opis) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
    )
}

@Composable
private fun Stroka(podpis: String, summa: Long) {
    val priv = LocalContext.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = podpis,
            fontSize = 14.sp,
            color = OazisCveta.tekst,
            modifier = Modifier.weight(1f)
        )
        // Only strictly positive amounts get the solnce colour. Zero and negative amounts use the
        // normal text colour.
        Text(
            text = Summa.tekst(summa),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (summa > 0) OazisCveta.solnce else OazisCveta.tekst
        )
    }
}

/** Короткий заметный заголовок блока. */
@Composable
fun Zagolovok(tekst: String) {
    Text(text = tekst, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = OazisCveta.seryy)
}

// Блок настройки платежа аренды: общая сумма списания (plat_summa), из неё аренда (arenda)
// и залог (plat_zalog) — в копейках в настройках проекта, плюс слово из описания списания
// (plat_soderzhit). После сохранения в фоне раскладываются уже прошедшие списания.
@Composable
fun BlokPlatezhaArendy(p: Proekt, gotovo: () -> Unit) {
    val priv = LocalContext.current
    // Stored values are in kopecks, and the field shows whole rubles. The remainder is dropped, so
    // 250050 shows as "2500". Anything under 100 kopecks shows as an empty field.
    var summa by remember { mutableStateOf(p.chislo("plat_summa", 0L).let { if (it / 100 > 0) (it / 100).toString() else "" }) }
    var arenda by remember { mutableStateOf(p.chislo("arenda", 0L).let { if (it / 100 > 0) (it / 100).toString() else "" }) }
    var zalog by remember { mutableStateOf(p.chislo("plat_zalog", 0L).let { if (it / 100 > 0) (it / 100).toString() else "" }) }
    // The keyword is shown exactly as stored. Saving stores it trimmed and lowercased, so it may
    // come back looking different from what was typed.
    var kto by remember { mutableStateOf(p.nastroyki.optString("plat_soderzhit")) }
    // The result text stays empty until the first save has finished its background pass. Until
    // then the status line below the button is not shown.
    var itog by remember { mutableStateOf("") }

    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("💳 Оплата аренды из банка", fontWeight = FontWeight.SemiBold)
            Text(
                "Что это: каждый день банк списывает, например, 2 500 ₽ — из них 2 000 аренда и 500 залог. "
                    + "Впишите это здесь — и такое списание само станет в проекте «аренда 2 000 + залог 500» этого дня. "
                    + "Отдельно вводить аренду не нужно, ничего не задвоится.",
                fontSize = 12.sp
            )
            // All three amount fields get weight(1f), so they split the row width equally after
            // the 4.dp spacers.
            Row {
                OutlinedTextField(
                    value = summa, onValueChange = { summa = it },
                    label = { Text("Всё списание, ₽") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(4.dp))
                OutlinedTextField(
                    value = arenda, onValueChange = { arenda = it },
                    label = { Text("из них аренда, ₽") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(4.dp))
                OutlinedTextField(
                    value = zalog, onValueChange = { zalog = it },
                    label = { Text("из них залог, ₽") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
            }
            OutlinedTextField(
                value = kto, onValueChange = { kto = it },
                label = { Text("Слово в описании (по нему находим списание)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The button is enabled only while the total parses. The settings are copied through
            // toString, so p.nastroyki itself is not changed before zapisatNastroyki runs. If the
            // total or rent field does not parse, its old stored value is kept. The deposit works
            // differently: a deposit field that does not parse, including an empty one, is saved
            // as 0.
            Button(onClick = {
                val s = JSONObject(p.nastroyki.toString())
                summaIzPolya(summa)?.let { s.put("plat_summa", it) }
                summaIzPolya(arenda)?.let { s.put("arenda", it) }
                summaIzPolya(zalog)?.let { s.put("plat_zalog", it) } ?: s.put("plat_zalog", 0L)
                s.put("plat_soderzhit", kto.trim().lowercase())
                Proekty.zapisatNastroyki(priv, p.uid, s)
                Thread {
                    // proshlye runs off the main thread, after the new settings have been written
                    // by the line above. Its count is compared with 0 below.
                    val n = PlatezhArendy.proshlye(priv)
                    // The result is posted to the main looper, so the Compose state itog is
                    // changed and gotovo is called on the UI thread, not on the worker.
                    Handler(Looper.getMainLooper()).post {
                        // The hint uses the field text as typed, not the parsed value. For
                        // example, typing "2500" gives "ровно на 2500 ₽" when n is 0.
                        itog = "Сохранено. Уже прошедших списаний разложено: $n" +
                            if (n == 0) " (не нашёл списаний ровно на ${summa} ₽ за полгода — проверьте сумму или слово получателя)" else ""
                        gotovo()
                    }
                }.start()
            }, enabled = summaIzPolya(summa) != null) { Text("Сохранить и разложить прошлое") }
            // The message stays on screen until another save replaces it, or until the card leaves
            // composition and loses its remembered state.
            if (itog.isNotEmpty()) Text(itog, color = OazisCveta.zelenyyTemnyy, fontSize = 12.sp)
        }
    }
}
