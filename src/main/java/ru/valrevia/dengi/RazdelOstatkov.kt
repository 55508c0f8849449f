package ru.valrevia.dengi

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Раздел «Мои счета»: остаток каждого счёта (Ostatki.raschet — последний точный остаток плюс
 * операции после него), ручная установка и поправка остатка (Ostatki.zapisat) и восстановление
 * остатков из сообщений банков (Ostatki.vosstanovit).
 */
@Composable
fun RazdelOstatkov() {
    val c = LocalContext.current
    var izm by remember { mutableIntStateOf(0) }
    val karty = remember(izm) { Karty.vse(c) }
    // Операции — от самого раннего снимка остатка; raschet сам берёт те, что после снимка счёта.
    val ops = remember(izm) {
        karty.filter { it.ostatok != null }.minOfOrNull { it.ostatokKogda }
            ?.let { Baza.poluchit(c).posle(it) } ?: emptyList()
    }
    var okno by remember { mutableStateOf<Karta?>(null) }
    var itog by remember { mutableStateOf("") }

    Razdel("💰", "Мои счета: остатки") {
        Text("Остаток, присланный банком или введённый вручную, дальше сдвигается с каждой операцией этого счёта.",
            fontSize = 13.sp)
        // Счета с остатком или с заданным видом; карты без них — в «Мои карты».
        for (k in karty.filter { it.ostatok != null || it.vid.isNotEmpty() }) {
            val r = Ostatki.raschet(k, ops, karty)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    val dolg = Ostatki.dolgKreditki(k, r)
                    Text("${Ostatki.podpisVida(k.vid)} ${k.imya.ifEmpty { k.nomer }} · " +
                        (r?.let { Summa.tekst(it) } ?: "остаток не задан") +
                        (if (dolg > 0) " · долг ${Summa.tekst(dolg)}" else ""), fontSize = 14.sp)
                    if (k.ostatok != null) Text(
                        Ostatki.otkuda(k) +
                            (if (k.raznica != 0L) " · расхождение с банком ${Summa.tekst(k.raznica, true)}" else ""),
                        color = OazisCveta.seryy, fontSize = 12.sp)
                }
                TextButton(onClick = { okno = k }) { Text("✏️") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { okno = Karta("", "", vid = "debet") }) { Text("➕ Счёт") }
            TextButton(onClick = {
                Thread {
                    // Повторный проход: снять отметку, что остатки уже восстановлены.
                    c.getSharedPreferences("dengi_ostatki", Context.MODE_PRIVATE).edit()
                        .putBoolean("vosstanovleno", false).commit()
                    Ostatki.vosstanovit(c)
                    Handler(Looper.getMainLooper()).post {
                        itog = "Остатки восстановлены из сообщений банков за 45 дней."
                        izm++
                    }
                }.start()
            }) { Text("↺ Из сообщений банков") }
        }
        if (itog.isNotEmpty()) Text(itog, color = OazisCveta.zelenyyTemnyy, fontSize = 13.sp)
    }

    okno?.let { k ->
        OknoOstatka(k, zakryt = { okno = null }) { novyy ->
            Ostatki.zapisat(c, novyy)
            okno = null
            itog = "Остаток записан: ${novyy.imya.ifEmpty { novyy.nomer }} — ${Summa.tekst(novyy.ostatok ?: 0L)}"
            izm++
        }
    }
}

/** Окно счёта: название, вид, номер (для нового), точный остаток и лимит кредитки. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OknoOstatka(k: Karta, zakryt: () -> Unit, zapisat: (Karta) -> Unit) {
    var nomer by remember { mutableStateOf(k.nomer) }
    var imya by remember { mutableStateOf(k.imya) }
    var vid by remember { mutableStateOf(k.vid.ifEmpty { "debet" }) }
    var ostatok by remember { mutableStateOf(k.ostatok?.let { poleIzSummy(it) } ?: "") }
    var lim by remember { mutableStateOf(if (k.lim > 0) poleIzSummy(k.lim) else "") }
    val kop = summaIzPolya(ostatok)
    AlertDialog(
        onDismissRequest = zakryt,
        title = { Text(if (k.nomer.isEmpty()) "Новый счёт" else "Остаток счёта") },
        text = {
            Column {
                if (k.nomer.isEmpty()) OutlinedTextField(nomer, { nomer = it.filter { ch -> ch.isDigit() }.take(20) },
                    label = { Text("Последние цифры (можно пусто)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(imya, { imya = it }, label = { Text("Название") }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for ((kod, podpis) in Ostatki.VIDY) FilterChip(selected = vid == kod,
                        onClick = { vid = kod }, label = { Text(podpis) })
                }
                OutlinedTextField(ostatok, { ostatok = it }, label = { Text("Сколько сейчас, ₽") },
                    singleLine = true, isError = ostatok.isNotEmpty() && kop == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                if (vid == "kreditka") OutlinedTextField(lim, { lim = it }, label = { Text("Кредитный лимит, ₽") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
        },
        confirmButton = {
            TextButton(enabled = kop != null && (nomer.isNotBlank() || imya.isNotBlank()), onClick = {
                if (kop == null) return@TextButton
                zapisat(k.copy(
                    nomer = nomer.ifBlank { imya.trim() },
                    imya = imya.trim(), vid = vid, ostatok = kop,
                    ostatokKogda = System.currentTimeMillis(), ostatokIstochnik = "ruchnoy", raznica = 0L,
                    lim = if (vid == "kreditka") summaIzPolya(lim) ?: 0L else k.lim,
                ))
            }) { Text("Записать") }
        },
        dismissButton = { TextButton(onClick = zakryt) { Text("Отмена") } },
    )
}
