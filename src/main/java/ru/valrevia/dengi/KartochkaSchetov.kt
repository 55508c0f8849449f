/*
 * Shows a card that invites the user to enter account balances. Its «Счета» button just calls
 * otkryt. The card holds no state and renders whenever it is called.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Пока остатков нет: предложение отметить счета — тогда число считается от реальных денег.
@Composable
fun KartochkaSchetov(otkryt: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("💳 Счета и остатки", fontWeight = FontWeight.Bold)
            Text("Укажите, сколько денег на картах и наличными, — число на сегодня станет точнее.", fontSize = 14.sp)
            // The callback is passed straight through, so the caller decides what the button
            // opens.
            TextButton(onClick = otkryt) { Text("Счета") }
        }
    }
}
