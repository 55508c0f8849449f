/*
 * Shows the user's savings jars, which are visible only with a premium subscription, and the
 * dialog that creates, edits, deletes and tops up a single jar. EkranCeli reads the jar list from
 * Kopilki and keeps two pieces of state that decide which dialog is open: the sozdat flag opens an
 * empty dialog for a new jar, and the tapped jar opens that jar's dialog. OknoKopilki copies the
 * jar's values into local form state. It then either passes that state to OknoKopilkiFormy to save
 * it or calls Kopilki directly to delete the jar or move money in or out.
 */
package ru.valrevia.dengi

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a date as the day and full month name with no year, so a deadline in a later year shows
 * no year.
 */
internal val RU_DM: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))

@Composable
fun EkranCeli(kod: Int) {
    val context = LocalContext.current
    val sejchas = LocalDate.now()
    // Keyed on kod, so a new kod value reloads the list from storage; otherwise the list stays
    // cached across recompositions.
    val kopilki = remember(kod) { Kopilki.vse(context) }
    val sozdat = remember { mutableStateOf(false) }
    val otkrytaKopilka = remember { mutableStateOf<Kopilka?>(null) }

    // A user without premium sees only the lock screen, and neither the list nor either dialog is
    // composed.
    if (!Podpiska.premium(context)) {
        ZamokPodpiski(chto = "Копилки")
        return
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { Text("🐷 Копилки", color = OazisCveta.zelenyyTemnyy, fontSize = 22.sp, fontWeight = FontWeight.Bold) }

        if (kopilki.isEmpty()) item { CeliEkranDepositButtonItem(context) }

        // Jar ids must be unique, because LazyColumn rejects duplicate item keys.
        items(kopilki.size, key = { "k" + kopilki[it].id }) { i ->
            CeliKopilkaItem(kopilki, otkrytaKopilka, sejchas, i)
        }

        item { CeliNovayaKopilkaRow(sozdat) }
        item { CeliBlokDolgovItem(kod) }
        item { Spacer(Modifier.height(24.dp)) }
    }

    // The create dialog and the edit dialog are driven by separate state, so closing one leaves
    // the other's state untouched.
    if (sozdat.value) OknoKopilki(k = null, zakryt = { sozdat.value = false })
    otkrytaKopilka.value?.let { k ->
        OknoKopilki(k = k, zakryt = { otkrytaKopilka.value = null })
    }
}


@Composable
private fun OknoKopilki(k: Kopilka?, zakryt: () -> Unit) {
    val c = LocalContext.current

    // These values are seeded from k only when the dialog enters composition, so editing the
    // fields never changes k until the form is submitted.
    val imya = remember { mutableStateOf(k?.imya ?: "") }
    // The target is stored in hundredths; the field shows whole units
    val cel = remember { mutableStateOf(k?.cel?.takeIf { it > 0 }?.let { (it / 100).toString() } ?: "") }
    val srok = remember { mutableStateOf(k?.srok) }
    var summa by remember { mutableStateOf("") }
    val emoji = remember { mutableStateOf(k?.emoji ?: "🐷") }

    AlertDialog(
        onDismissRequest = zakryt,
        dismissButton = {
            Row {
                if (k != null) {
                    // The jar is deleted first, then the change is marked, and only then does the
                    // dialog close.
                    KnopkaUdalit(
                        tekst = "Удалить",
                        chto = "копилку «${k.imya}»",
                        poyasnenie = "Накопленное в ней (${Summa.tekst(k.nakopleno)}) перестанет учитываться.",
                        onDa = {
                            Kopilki.udalit(c, k.id)
                            Izmeneniya.otmetit()
                            zakryt()
                        },
                    )
                }
                TextButton(onClick = zakryt) { Text("Закрыть") }
            }
        },
        confirmButton = {
            CeliOknoKopilkiButton(k, c, zakryt, imya, cel, srok, emoji)
        },
        title = { Text(if (k == null) "Новая копилка" else "${k.emoji} ${k.imya}") },
        text = {
            Column {
                Row {
                    for (ej in listOf("🐷", "☂️", "✈️", "🏠", "🚗", "🎁", "🎓")) {
                        TextButton(onClick = { emoji.value = ej }) { CeliEmojiButtonText(ej, emoji) }
                    }
                }
                OutlinedTextField(value = imya.value, onValueChange = { imya.value = it }, singleLine = true, label = { Text("Название") })
                OutlinedTextField(
                    value = cel.value, onValueChange = { cel.value = it }, singleLine = true, label = { Text("Цель, ₽ (необязательно)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // With no deadline set, the picker opens six months from today. The platform
                // dialog counts months from 0, so March 15 is passed as month 2 and comes back as
                // 2 + 1.
                OutlinedButton(onClick = {
                    val s = srok.value ?: LocalDate.now().plusMonths(6)
                    DatePickerDialog(c, { _, y, m, d -> srok.value = LocalDate.of(y, m + 1, d) },
                        s.year, s.monthValue - 1, s.dayOfMonth).show()
                }) { CeliSrokText(srok) }

                // Deposit and withdrawal exist only for an existing jar, because they need its id.
                if (k != null) {
                    Spacer(Modifier.height(8.dp))
                    Text("Сейчас: ${Summa.tekst(k.nakopleno)}", fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = summa, onValueChange = { summa = it }, singleLine = true,
                        label = { Text("Сумма, ₽") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    Row {
                        Button(onClick = {
                            val kop = summaIzPolya(summa); if (kop != null) { Kopilki.polozhit(c, k.id, kop); zakryt() }
                        }) { Text("Положить") }
                        Spacer(Modifier.width(8.dp))
                        OutlinedButton(onClick = {
                            val kop = summaIzPolya(summa); if (kop != null) { Kopilki.polozhit(c, k.id, -kop); zakryt() }
                        }) { Text("Снять") }
                    }
                }
            }
        },
    )
}

@Composable
internal fun ZamokPodpiski(chto: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("⭐", fontSize = 48.sp)
        Text("$chto — в подписке", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Учёт трат и доходов остаётся бесплатным. Подписка — во вкладке «Ещё».",
            color = OazisCveta.seryy,
        )
    }
}
