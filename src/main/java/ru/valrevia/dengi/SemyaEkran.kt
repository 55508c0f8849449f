/*
 * Builds the family-budget section of the settings screen. Before a family exists, it offers to
 * create one or to join with a typed code or with a QR read from a camera shot or a gallery image.
 * Once joined, it shows the members, the exchange status, the family-wide toggle, and the sync and
 * leave actions. Semya reads are not Compose state, so every create, join, sync callback and leave
 * bumps the counter izm, and remember blocks keyed on it read Semya again. Photos go through
 * izFoto on a background thread and then to voyti on the main thread, which does the join.
 */
package ru.valrevia.dengi

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Собрать QR-картинку из текста (для показа приглашения). */
fun qrKartinka(tekst: String, razmer: Int = 600): Bitmap {
    // The BitMatrix is razmer×razmer, and a true cell is a dark module. With the default 600, the
    // loop below makes 360,000 setPixel calls.
    val matritsa = QRCodeWriter().encode(tekst, BarcodeFormat.QR_CODE, razmer, razmer)
    // RGB_565 has no alpha channel and uses 2 bytes per pixel, about 720 KB at 600×600, which is
    // enough for a two-colour image.
    val bitmap = Bitmap.createBitmap(razmer, razmer, Bitmap.Config.RGB_565)
    for (x in 0 until razmer) for (y in 0 until razmer) {
        bitmap.setPixel(x, y, if (matritsa[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    return bitmap
}

@Composable
fun RazdelSemi() {
    val context = LocalContext.current
    // This counter exists only to invalidate the keyed remember blocks. Its value means nothing;
    // only its changes matter.
    val izm = remember { mutableIntStateOf(0) }
    // This is read again only when izm changes. Any code that changes family membership must bump
    // izm, or the screen keeps its old branch.
    val vkl = remember(izm.intValue) { Semya.vklyuchena(context) }

    // The screen keeps the MutableState object itself and not just a delegate, so that voyti and
    // izFoto can read the name the user typed at the moment they run.
    val imyaState = remember { mutableStateOf(Semya.imya(context)) }
    var imya by imyaState
    var kod by remember { mutableStateOf("") }
    var pokazatQr by remember { mutableStateOf(false) }
    var vyyti by remember { mutableStateOf(false) }
    // rememberSaveable keeps the output Uri across activity recreation while the camera app is in
    // front. Without it, the TakePicture callback could find foto.value null and drop the shot.
    val foto = rememberSaveable { mutableStateOf<Uri?>(null) }

    // TakePicture writes into the Uri given to launch and reports only success, so the image is
    // read back from foto.value.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) foto.value?.let { izFoto(context, imyaState, izm, it) }
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) izFoto(context, imyaState, izm, uri)
    }

    Razdel("👨‍👩‍👧", "Семейный бюджет") {
        if (!vkl) {
            Text("Общие траты с женой или мужем: что записал один — видно у обоих, «сегодня можно» — на семью. " +
                "Записи шифруются в телефоне; наш сервер передаёт их, но прочитать не может — ключ только у вас.",
                fontSize = 14.sp)
            OutlinedTextField(imya, { imya = it }, Modifier.fillMaxWidth(),
                label = { Text("Ваше имя (его увидит семья)") }, singleLine = true)
            Spacer(Modifier.height(6.dp))
            // A family is only created with a non-blank name. After creation, izm flips the screen
            // to the joined branch, and the QR dialog opens so the second phone can scan it right
            // away.
            Button(onClick = {
                if (imya.isBlank()) Toast.makeText(context, "Напишите своё имя", Toast.LENGTH_SHORT).show()
                else { Semya.sozdat(context, imya); izm.intValue++ ; pokazatQr = true }
            }, Modifier.fillMaxWidth()) { Text("Создать семью") }
            Text("или присоединиться — код с телефона, где семья уже создана:", fontSize = 13.sp,
                color = OazisCveta.seryy, modifier = Modifier.padding(top = 8.dp))
            OutlinedTextField(kod, { kod = it }, Modifier.fillMaxWidth(),
                label = { Text("Код без DENGI-SEMYA:") }, singleLine = true)
            Row(verticalAlignment = Alignment.Top) {
                // The typed code goes to voyti as entered, and the label asks for it without the
                // prefix. The QR path passes the full text with the prefix.
                TextButton(onClick = { voyti(context, imyaState, izm, kod) }, enabled = kod.isNotBlank()) {
                    Text("Войти по коду")
                }
                // Each shot overwrites the same semya.jpg in the cache folder. If launching the
                // camera throws, for example when no activity can handle it, the gallery picker
                // opens instead.
                TextButton(onClick = {
                    val dir = File(context.cacheDir, "foto").apply { mkdirs() }
                    val f = File(dir, "semya.jpg")
                    foto.value = FileProvider.getUriForFile(context, Prilozhenie.fayly(context), f)
                    try { photoLauncher.launch(foto.value!!) } catch (e: Exception) { galleryLauncher.launch("image/*") }
                }) { Text("Сфоткать QR") }
            }
            TextButton(onClick = { galleryLauncher.launch("image/*") }) { Text("Взять QR из галереи") }
        } else {
            // Members are re-read on the same izm key, so a sync that bumps izm also refreshes
            // this list.
            val uchastniki = remember(izm.intValue) { Semya.uchastniki(context) }
            Text("Вы: ${Semya.imya(context)}" +
                if (uchastniki.isNotEmpty()) " · в семье: ${uchastniki.values.joinToString(", ")}" else " · ждём второй телефон",
                fontSize = 15.sp)
            // Any non-zero value is shown as the server's reply code, and zero hides the warning.
            if (Semya.oshibka(context) != 0) {
                Text("⚠️ Обмен не проходит (сервер ответил ${Semya.oshibka(context)}). " +
                    "Записи не потеряются — дошлю, как только сервер ответит.",
                    color = Color(0xFFC62828), fontSize = 13.sp)
            }
            val posledni = Semya.posledniyObmen(context)
            // 0L is treated as "no exchange yet" and is not formatted as a date.
            val vremya = if (posledni == 0L) "ещё не было"
            else SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date(posledni))
            // Сколько двойных уведомлений банка об одной покупке сведено в одну операцию.
            val skleeno = Semya.skleeno(context)
            Text("Обмен: $vremya" + if (skleeno > 0) " · склеено двойных уведомлений банка: $skleeno" else "",
                color = OazisCveta.seryy, fontSize = 13.sp)

            // «Сегодня можно» — чей взгляд: свой или на семью.
            var vsya by remember { mutableStateOf(Semya.vsyaSemya(context)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Считать «можно сегодня» и итоги на всю семью", modifier = Modifier.weight(1f), fontSize = 14.sp)
                Switch(vsya, onCheckedChange = {
                    vsya = it; Semya.zapisatVsyaSemya(context, it); Izmeneniya.otmetit()
                })
            }

            Row(verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { pokazatQr = true }) { Text("Показать QR для второго") }
                Spacer(Modifier.width(6.dp))
                // The callback bumps izm so that the members, status and time lines are read again
                // after the background sync.
                TextButton(onClick = { Semya.sinhrFon(context) { izm.intValue++ } }) { Text("Синхронизировать") }
            }
            Text("Одну покупку банк присылал и вам, и жене? Посчитаю один раз: тот же банк, сумма " +
                "и карта в пределах 10 минут — одна операция.", color = OazisCveta.seryy, fontSize = 12.sp)
            TextButton(onClick = { vyyti = true }) { Text("Выйти из семьи") }
        }
    }

    if (pokazatQr) {
        // A null text shows no dialog.
        val qrTekst = Semya.tekstQr(context)
        if (qrTekst != null) AlertDialog(
            onDismissRequest = { pokazatQr = false },
            confirmButton = { TextButton(onClick = { pokazatQr = false }) { Text("Готово") } },
            title = { Text("Дайте этот QR второму телефону") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This is keyed on the text, so the 600-pixel bitmap is built once and not on
                    // every recomposition.
                    val kart = remember(qrTekst) { qrKartinka(qrTekst) }
                    Image(kart.asImageBitmap(), contentDescription = "QR семьи", modifier = Modifier.size(240.dp))
                    Text("или ввести код:", color = OazisCveta.seryy, fontSize = 13.sp)
                    // Dropping the prefix gives exactly what the join field expects to be typed.
                    Text(qrTekst.removePrefix("DENGI-SEMYA:"), fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Text("⚠️ Код — ключ к вашим тратам. Показывайте только своей семье, не пересылайте в чаты.",
                        color = Color(0xFFC62828), fontSize = 12.sp)
                }
            })
    }

    // Confirming passes true, which the button calls forgetting everything, and dismissing with
    // the other button passes false, which keeps records. Tapping outside only closes the dialog.
    // Both buttons bump izm so that the screen returns to the setup branch.
    if (vyyti) AlertDialog(
        onDismissRequest = { vyyti = false },
        confirmButton = { TextButton(onClick = { Semya.vyyti(context, true); vyyti = false; izm.intValue++ }) { Text("Выйти и забыть всё") } },
        dismissButton = { TextButton(onClick = { Semya.vyyti(context, false); vyyti = false; izm.intValue++ }) { Text("Выйти, оставить записи") } },
        title = { Text("Выйти из семьи?") },
        text = { Text("Второй телефон останется один, а вы это сразу почувствуете по обмену.") },
    )
}

/**
 * This is the common join step for the typed code and for decoded QR text. A blank name stops it
 * before Semya is called, and in that case izm is left unchanged.
 */
private fun voyti(context: Context, imya: MutableState<String>, izm: MutableIntState, kod: String) {
    if (imya.value.isBlank()) {
        Toast.makeText(context, "Напишите своё имя — его увидит семья", Toast.LENGTH_LONG).show()
        return
    }
    // Only a successful prisoedinitsya bumps izm. On failure, the screen stays on setup with a
    // hint to check the code.
    if (Semya.prisoedinitsya(context, kod, imya.value)) {
        izm.intValue++
        Toast.makeText(context, "Вы в семье. Записи появятся через минуту.", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Код не подходит — проверьте 26 знаков", Toast.LENGTH_LONG).show()
    }
}

private fun izFoto(context: Context, imya: MutableState<String>, izm: MutableIntState, uri: Uri) {
    // Decoding the image and searching for the QR run off the main thread so that the UI does not
    // freeze.
    Thread {
        val bmp = Chek.zagruzit(context, uri)
        val tekst = if (bmp != null) Chek.naytiQr(bmp) else null
        // Toasts and the Compose state writes done by voyti are posted back to the main looper.
        Handler(Looper.getMainLooper()).post {
            // Text from a QR that does not start with DENGI-SEMYA: is rejected here, before any
            // join attempt.
            if (tekst != null && tekst.startsWith("DENGI-SEMYA:")) {
                voyti(context, imya, izm, tekst)
            } else {
                Toast.makeText(context, "Не нашёл QR семьи на фото", Toast.LENGTH_LONG).show()
            }
        }
    }.start()
}
