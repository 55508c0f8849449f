/*
 * Renders a Compose card that opens the system uninstall screen for the packages
 * ru.valrevia.dengi and ru.valrevia.biznes. Whether each is present is read into remembered
 * state on first composition and read again on every ON_RESUME by a lifecycle observer. Returning
 * from the uninstall dialog therefore recomposes the card without the removed app's button.
 * Nothing renders when Prilozhenie.vnutri is false or when both flags are false.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// Card offering to uninstall the separately installed apps, shown only while one of them is present.
@Composable
fun KartochkaOtdelnyh() {
    val context = LocalContext.current
    // Because this return comes before any remember or effect, no state or observer is created in
    // this case.
    if (!Prilozhenie.vnutri(context)) return
    // The initializer runs only on first composition; after that, only the resume observer changes
    // these values.
    var stoyatDengi by remember { mutableStateOf(Prilozhenie.dengiEst(context)) }
    var stoyatBiznes by remember { mutableStateOf(Prilozhenie.biznesEst(context)) }
    // после удаления (возврат из системного окна) переспрашиваем состояние —
    // так кнопка исчезает, а когда уберёт последнее — блок пропадёт целиком
    val vladelec = LocalLifecycleOwner.current
    // Keyed on the owner: if it changes, the old observer is disposed and a new one is registered.
    DisposableEffect(vladelec) {
        val slushatel = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                // Writing the state triggers recomposition, which hides a button or the whole
                // card.
                stoyatDengi = Prilozhenie.dengiEst(context)
                stoyatBiznes = Prilozhenie.biznesEst(context)
            }
        }
        vladelec.lifecycle.addObserver(slushatel)
        // Removes the observer when this composable leaves composition, so it does not outlive the
        // UI.
        onDispose { vladelec.lifecycle.removeObserver(slushatel) }
    }
    // The effect is registered above this return, so it keeps listening even while the card is
    // hidden.
    if (!stoyatDengi && !stoyatBiznes) return

    // Opens the system uninstall screen for the given package
    fun udalit(context: Context, paket: String) {
        // Any failure, such as no activity handling ACTION_DELETE, is caught, and the click then
        // does nothing.
        try {
            // NEW_TASK is required when starting an activity from a non-Activity context.
            context.startActivity(
                Intent(Intent.ACTION_DELETE, Uri.parse("package:$paket")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) { /* некуда — молча */ }
    }

    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
    ) {
        Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start) {
            Text("🧹 Отдельные приложения больше не нужны", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(
                "Всё уже здесь, в «По пути». Пока стоят отдельные «Деньги» " +
                    "или «Бизнес», они ловят те же уведомления банков — будут двойные «Верно?». " +
                    "Перед удалением убедитесь, что перенос прошёл (траты и проекты видны здесь).",
                fontSize = 13.sp,
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Each button appears only while its own presence flag is true.
                if (stoyatDengi) TextButton(onClick = {
                    udalit(context, "ru.valrevia.dengi")
                }) { Text("Удалить «Деньги»") }
                if (stoyatBiznes) TextButton(onClick = {
                    udalit(context, "ru.valrevia.biznes")
                }) { Text("Удалить «Бизнес»") }
            }
        }
    }
}
