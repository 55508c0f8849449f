package ru.valrevia.dengi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Раздел «Банки»: доступ к уведомлениям и предупреждение сторожа (Storozh), СМС банков,
 * «знакомые записываю сама», «сообщать о записанном», сбор уведомлений на 7 дней (SborPushey),
 * мост для «Дел» (DengiMost) и пауза покупок в «Оазисе» (Pauza).
 */
@Composable
fun RazdelBankov() {
    val c = LocalContext.current
    // Состояние переключателей: читается из настроек один раз, пишется при каждом нажатии.
    var sms by remember { mutableStateOf(Nastroyki.smsVkl(c)) }
    var znakomye by remember { mutableStateOf(Nastroyki.znakomyeSami(c)) }
    var soobshchat by remember { mutableStateOf(Nastroyki.soobshchatSamo(c)) }
    var sbor by remember { mutableStateOf(SborPushey.vkl(c)) }
    var most by remember { mutableStateOf(DengiMost.razresheno(c)) }
    var pauzaAvto by remember { mutableStateOf(Pauza.avto(c)) }
    val razreshenieSms = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    var soobshchenie by remember { mutableStateOf("") }
    // Передать результат из фонового потока на главный.
    fun naGlavnom(f: () -> Unit) = Handler(Looper.getMainLooper()).post { f() }

    Razdel("🏦", "Банки: уведомления и СМС") {
        val dostup = Storozh.dostupVkl(c)
        Text(
            if (dostup) "✅ Доступ к уведомлениям включён — оплаты из пушей банков записываются сами"
            else "❌ Нет доступа к уведомлениям — пуши банков не видны",
            fontSize = 14.sp,
        )
        if (!dostup) TextButton(onClick = {
            c.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }) { Text("Открыть доступ к уведомлениям") }
        Storozh.preduprezhdenie(c)?.let { Text("⚠️ $it", color = Color(0xFFC62828), fontSize = 13.sp) }
        Storozh.poslednee(c)?.let { Text("Последнее сообщение банка: $it", color = OazisCveta.seryy, fontSize = 12.sp) }

        Pereklyuchatel("СМС от банков", sms) {
            Nastroyki.zapisatSms(c, it); sms = it
            // СМС приходят только с разрешением — спрашиваем его при включении.
            if (it && ContextCompat.checkSelfPermission(c, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) razreshenieSms.launch(Manifest.permission.RECEIVE_SMS)
        }
        Pereklyuchatel("Знакомые оплаты записывать самой, без «Верно?»", znakomye) {
            Nastroyki.zapisatZnakomye(c, it); znakomye = it
        }
        Pereklyuchatel("Сообщать, что записано само", soobshchat) {
            Nastroyki.zapisatSoobshchat(c, it); soobshchat = it
        }

        // Сбор уведомлений банков на 7 дней — чтобы прислать непонятые сообщения.
        if (sbor) {
            val doDnya = Instant.ofEpochMilli(SborPushey.doKogda(c)).atZone(ZoneId.systemDefault()).toLocalDate()
            Text("📥 Собираю уведомления банков до ${podpisDnya(doDnya).lowercase()}: записей ${SborPushey.vse(c).size}",
                fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { soobshchenie = SborPushey.otpravit(c) }) { Text("Отправить") }
                TextButton(onClick = { SborPushey.vyklyuchit(c); sbor = false }) { Text("Остановить") }
            }
        } else {
            TextButton(onClick = { SborPushey.vklyuchit(c); sbor = true }) {
                Text("📥 Собрать уведомления банков за ${SborPushey.DNEY} дней")
            }
        }

        Pereklyuchatel("Мост для «Дел»: брифинг и платежи", most) {
            DengiMost.zapisat(c, it); most = it
        }

        // Пауза покупок ставится в «Оазисе».
        Pereklyuchatel("Перерасход на маркетплейсы — пауза покупок в «Оазисе»", pauzaAvto) {
            Pauza.zapisatAvto(c, it); pauzaAvto = it
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                Thread {
                    val d = LocalDate.now()
                    val s = Pauza.postavit(c, d.withDayOfMonth(d.lengthOfMonth()))
                    naGlavnom { soobshchenie = s }
                }.start()
            }) { Text("⏸ Пауза до конца месяца") }
            TextButton(onClick = {
                Thread {
                    val s = Pauza.snyat(c)
                    naGlavnom { soobshchenie = s }
                }.start()
            }) { Text("Снять паузу") }
        }
        if (soobshchenie.isNotEmpty()) Text(soobshchenie, fontSize = 13.sp)
    }
}

/** Строка с подписью и переключателем. */
@Composable
private fun Pereklyuchatel(podpis: String, vkl: Boolean, izmenit: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Podpis(podpis)
        Switch(checked = vkl, onCheckedChange = izmenit)
    }
}

@Composable
private fun RowScope.Podpis(t: String) {
    Text(t, Modifier.weight(1f), fontSize = 14.sp)
}
