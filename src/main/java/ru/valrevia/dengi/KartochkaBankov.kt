/*
 * Shows a warning card about bank messages. When notification access is off, the card asks the
 * user to enable it. Otherwise it shows the text from Storozh.preduprezhdenie, and if there is
 * none, nothing is drawn. Both checks are cached with remember keyed on i, so the caller changes i
 * to run them again. The card's button opens the system notification-listener settings.
 */
package ru.valrevia.dengi

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Карточка «банки»: нет доступа к уведомлениям или сообщения банка давно не приходят (Storozh).
@Composable
fun KartochkaBankov(i: Int) {
    val c = LocalContext.current
    // пересчитываем при каждой смене i
    val dostup = remember(i) { Storozh.dostupVkl(c) }
    val preduprezhdenie = remember(i) { Storozh.preduprezhdenie(c) }
    // The access prompt takes priority over any warning. With access on and a null warning, the
    // function returns before the Card.
    val tekst = if (!dostup)
        "Включите доступ к уведомлениям — тогда оплаты картой запишутся сами."
    else preduprezhdenie ?: return
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("🏦 Сообщения банков", fontWeight = FontWeight.Bold)
            Text(tekst, fontSize = 14.sp)
            TextButton(onClick = {
                c.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("Открыть настройки") }
        }
    }
}
