/*
 * Shows a warning card when a "kopilka" rule has hidden at least 150 records, and offers a button
 * that undoes that rule through Pravila.otmenit. The scan result is cached per value of i, and the
 * message produced by the button is kept in itog.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun KartochkaPodozritelnogoPravila(i: Int) {
    val kontekst = LocalContext.current
    // Ищет правило «копилка», которое спрятало не меньше 150 записей,
    // и предлагает вернуть их в учёт.
    val plohoe = remember(i) {
        // The scan runs only when i changes, not on every recomposition.
        val zapisi = Baza.poluchit(kontekst).skrytye()
        // A record tagged with this rule's id counts. A record tagged with another rule, or one
        // that starts with the transfer marker, is skipped. Only untagged records are tested with
        // Pravila.podhodit. Only the first rule that reaches 150 is reported.
        Pravila.vse(kontekst).filter { it.deystvie == "kopilka" }.map { p ->
            p to zapisi.count { z ->
                if (z.syroe.contains("|pr:${p.id}|")) true
                else if (z.syroe.contains("|pr:") || z.syroe.startsWith("[свой перевод?] ")) false
                else Pravila.podhodit(p, z)
            }
        }.firstOrNull { it.second >= 150 }
    }
    var itog by remember { mutableStateOf("") }
    // The card disappears only when there is no flagged rule and no message to show.
    if (plohoe == null && itog == "") return
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.rozovyy)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            if (plohoe != null) {
                Text("⚠️ Правило «${plohoe.first.soderzhit}» → копилка спрятало ${plohoe.second} записей",
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text("Похоже, «${plohoe.first.soderzhit}» — номер вашей карты, а не счёт-копилка: " +
                    "под правило попали обычные траты.", fontSize = 13.sp)
                // Pravila.otmenit returns the number of records it restored, and that number goes
                // into the message.
                Button(onClick = {
                    val n = Pravila.otmenit(kontekst, plohoe.first)
                    itog = "Вернул в учёт записей: $n. Копилку подпишите в «Ещё → Мои карты и счета»."
                    Izmeneniya.otmetit()
                }) { Text("Вернуть в учёт и отменить правило") }
            } else Text(itog, fontSize = 13.sp)
        }
    }
}
