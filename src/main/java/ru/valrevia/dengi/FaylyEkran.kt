/*
 * Builds the Compose screens for files: picking a bank statement to open in VypiskaActivity,
 * exporting operations to CSV, saving and restoring a JSON copy, a reminder card to make a copy,
 * buttons for receipt photos, and a log of loaded statements. Slow file and database work runs on
 * a plain background thread, and the result comes back to the main looper as a Toast or a
 * callback. Activity-result launchers are registered during composition, so the buttons only call
 * launch. Shared state is small: vosstanovitUri holds a chosen copy until the user confirms, and
 * version forces the log to reload after an import is cancelled.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Runs rabota on a new thread and shows the string it returns as a long Toast. Any Throwable
 * becomes «Не получилось: …» with the exception message, or with the class's simple name when the
 * message is null, so a failure reaches the user instead of ending the thread silently. Nothing
 * cancels the thread if the screen goes away.
 */
private fun vFone(c: Context, rabota: () -> String) {
    Thread {
        val s = try {
            rabota()
        } catch (e: Throwable) {
            "Не получилось: ${e.message ?: e.javaClass.simpleName}"
        }
        // Toast has to be shown from the main thread, so the text is posted to the main Looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(c, s, Toast.LENGTH_LONG).show()
        }
    }.start()
}

/**
 * Сохранение копии: запускает диалог «сохранить как…», при успехе пишет JSON в файл
 * и отмечает время копии. Сам вызывающий решает, когда нажать (кнопка/автонапоминание).
 */
@Composable
fun zapuskKopii(): () -> Unit {
    val c = LocalContext.current
    // A null uri means the user closed the save dialog, so nothing is written and no time is
    // marked.
    val sozdat = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            vFone(c) {
                // The write comes before both marks, so if the write throws, neither mark runs and
                // vFone reports the error.
                c.contentResolver.openOutputStream(uri)
                    ?.use { it.write(Kopiya.sdelat(c).toByteArray()) }
                Kopiya.otmetit(c)
                Izmeneniya.otmetit()
                "Копия сохранена"
            }
        }
    }
    // The suggested name carries today's ISO date, such as dengi-kopiya-YYYY-MM-DD.json, and the
    // user can change it in the dialog.
    return { sozdat.launch("dengi-kopiya-${LocalDate.now()}.json") }
}

@Composable
fun RazdelFaylov() {
    // The context is captured in the launcher callbacks and later used from background threads.
    val c = LocalContext.current
    // файл копии, выбранный на восстановление: ждём подтверждения
    var vosstanovitUri by remember { mutableStateOf<Uri?>(null) }

    // --- копия ---
    val sohranitKopiyu = zapuskKopii()

    // --- выписка: открываем выбранный файл в VypiskaActivity ---
    val vybratVypisku = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) c.startActivity(
            Intent(c, VypiskaActivity::class.java)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    // --- вынос в Excel/CSV ---
    val vygruzit = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri != null) {
            vFone(c) {
                // Exports everything from 2000-01-01, with tomorrow as the upper bound, so today's
                // operations fall inside whether or not zaDni treats its end as inclusive.
                val ops = Baza.poluchit(c).zaDni(LocalDate.of(2000, 1, 1), LocalDate.now().plusDays(1))
                c.contentResolver.openOutputStream(uri)?.use { it.write(Vygruzka.csv(ops).toByteArray()) }
                "Выгружено операций: ${ops.size}"
            }
        }
    }

    // --- восстановление копии ---
    val vybratKopiyu = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        vosstanovitUri = uri
    }

    // ===== 1. выписка из банка =====
    Razdel("📥", "Выписка из банка") {
        Text(
            "Все операции за прошлые месяцы разом: PDF Т-Банка и Сбера (в т.ч. «Справка о движении средств» за год), Excel, файл 1С, CSV. Файл читается в телефоне и никуда не уходит. Что уже пришло из уведомлений — не задвоится.",
            fontSize = 13.sp,
            color = OazisCveta.seryy
        )
        // Several MIME types are allowed, including generic ones, so statement files that the
        // picker labels loosely can still be selected.
        OutlinedButton(onClick = {
            vybratVypisku.launch(arrayOf(
                "application/pdf", "text/*", "application/csv",
                "application/vnd.ms-excel", "application/octet-stream",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            ))
        }) { Text("Выбрать файл выписки…") }
        // The statement log sits inside the same section, under the picker button.
        ZhurnalZagruzok()
        Text(
            "Или: в приложении банка откройте выписку → «Поделиться» → «Деньги».",
            fontSize = 12.sp,
            color = OazisCveta.seryy
        )
    }

    // ===== 2. копия и экспорт (всё в одном блоке) =====
    Razdel("💾", "Копия и Excel") {
        // --- CSV в Excel ---
        OutlinedButton(onClick = { vygruzit.launch("dengi-${LocalDate.now()}.csv") }) {
            Text("Выгрузить всё в Excel (CSV)")
        }
        Spacer(Modifier.height(8.dp))

        // --- копия ---
        Text(
            "Копия — один файл со всеми записями и настройками. Сохраните её туда, где она переживёт телефон: Яндекс Диск, флешка, компьютер.",
            fontSize = 13.sp,
            color = OazisCveta.seryy
        )
        // Read on every recomposition. A null result means no copy has been made yet.
        val posl = Kopiya.posledniaya(c)
        Text(
            "Последняя копия: " + (posl?.let { podpisDnya(it).lowercase() } ?: "ещё не было"),
            fontSize = 13.sp
        )
        Row(verticalAlignment = Alignment.Top) {
            Button(onClick = sohranitKopiyu) { Text("Сохранить копию…") }
            Spacer(Modifier.width(8.dp))
            // Picking a copy only stores the Uri. The restore itself waits for the confirmation
            // dialog below.
            OutlinedButton(onClick = {
                vybratKopiyu.launch(arrayOf("application/json", "application/octet-stream", "text/*"))
            }) { Text("Из файла…") }
        }
    }

    // --- подтверждение восстановления ---
    vosstanovitUri?.let { uri ->
        AlertDialog(
            onDismissRequest = { vosstanovitUri = null },
            title = { Text("Восстановить из копии?") },
            text = {
                Text("Все записи и настройки в телефоне заменятся тем, что в файле. Сейчас записей: ${Baza.poluchit(c).skolko()}.")
            },
            confirmButton = {
                TextButton(onClick = {
                    vosstanovitUri = null
                    vFone(c) {
                        // The dialog is cleared before the background restore starts, so it cannot
                        // be confirmed twice. A null stream makes !! throw, and vFone turns that
                        // into an error Toast. The whole file is read into memory as UTF-8, and
                        // the Toast shows the count that Kopiya.vosstanovit returns.
                        val text = c.contentResolver.openInputStream(uri)!!
                            .use { it.readBytes() }.toString(Charsets.UTF_8)
                        "Восстановлено операций: ${Kopiya.vosstanovit(c, text)}"
                    }
                }) { Text("Восстановить") }
            },
            dismissButton = { TextButton(onClick = { vosstanovitUri = null }) { Text("Отмена") } }
        )
    }
}

/**
 * Напоминание сохранить копию — мягкой карточкой на главном экране.
 * Появляется, когда записей не меньше 30, а последняя копия старее двух недель
 * (или копий не было вовсе).
 */
@Composable
fun KartochkaKopii(i: Int) {
    val c = LocalContext.current
    // пересчитываем при каждой смене i
    val pokazat = remember(i) {
        val posl = Kopiya.posledniaya(c)
        val zapisey = Baza.poluchit(c).skolko()
        zapisey >= 30 && (posl == null || ChronoUnit.DAYS.between(posl, LocalDate.now()) >= 14)
    }
    // Returning early means the save launcher is registered only while the card is visible.
    if (!pokazat) return
    val sohranit = zapuskKopii()
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("💾 Сохраните копию", fontWeight = FontWeight.Bold)
            Text(
                "Записи хранятся только в телефоне. Копия на Яндекс Диске или в компьютере спасёт их, если телефон потеряется.",
                fontSize = 14.sp
            )
            TextButton(onClick = sohranit) { Text("Сохранить копию…") }
        }
    }
}

/** Кнопки разбора фото чека: снять на камеру или взять готовое фото чека из файлов/галереи. */
@Composable
fun KnopkiCheka(dobavit: (Chernovik) -> Unit) {
    val c = LocalContext.current
    // rememberSaveable keeps the target Uri across activity recreation while the camera app is in
    // front, so the result callback can still find it.
    var foto by rememberSaveable { mutableStateOf<Uri?>(null) }

    // ok is true only when the camera reports that it wrote the picture to foto.
    val snyat = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = foto
        if (ok && u != null) razobratChek(c, dobavit, u)
    }
    // готовое фото чека из файлов/галереи разбираем так же, как снимок с камеры
    val izFayla = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) razobratChek(c, dobavit, uri)
    }

    Row(verticalAlignment = Alignment.Top) {
        TextButton(onClick = {
            val dir = File(c.cacheDir, "foto").apply { mkdirs() }
            val file = File(dir, "chek.jpg")
            foto = FileProvider.getUriForFile(c, Prilozhenie.fayly(c), file)
            try { snyat.launch(foto!!) } catch (e: Exception) {
                Toast.makeText(c, "Нет приложения камеры — выберите фото", Toast.LENGTH_LONG).show()
            }
        }) { Text("📷 Снять чек") }
        TextButton(onClick = { izFayla.launch("image/*") }) { Text("🖼 Выбрать фото чека") }
    }
}

/** Распознаёт QR чека на фото и передаёт черновик операции в dobavit. */
private fun razobratChek(c: Context, dobavit: (Chernovik) -> Unit, uri: Uri) {
    // Each stage gets null from the stage before it when that stage fails. The message then tells
    // two cases apart: a QR was found but it is not a receipt, or no QR was found at all.
    Thread {
        // разбор в фоне, ответ — в главном потоке
        val bm = Chek.zagruzit(c, uri)
        val qr = bm?.let { Chek.naytiQr(it) }
        val dannye = qr?.let { Chek.razobrat(it) }
        Handler(Looper.getMainLooper()).post {
            if (dannye == null) {
                val mes = if (qr != null) "Это не QR кассового чека" else
                    "QR не нашёл. Сфотографируйте QR крупно и ровно, при хорошем свете."
                Toast.makeText(c, mes, Toast.LENGTH_LONG).show()
                return@post
            }
            // The draft is added even when a similar operation already exists. The duplicate check
            // only adds a warning Toast.
            val dubl = Baza.poluchit(c).estPokhozhaya(dannye.den, dannye.summa, dannye.vozvrat)
            // A refund goes to «Возвраты и кешбэк». Any other receipt goes to «Прочее», with the
            // receipt time in its subtitle.
            val obzor = if (dannye.vozvrat) "Возвраты и кешбэк" else "Прочее"
            val sub = if (dannye.vozvrat) "Возврат по чеку" else "Покупка по чеку ${dannye.vremya}"
            dobavit(Chernovik(dannye.summa, dannye.vozvrat, obzor, sub, dannye.den,
                istochnik = "chek"))
            if (dubl) Toast.makeText(
                c, "Похоже, эта покупка уже есть (из банка) — проверьте, чтобы не задвоить", Toast.LENGTH_LONG
            ).show()
        }
    }.start()
}

/**
 * Журнал загруженных выписок: по каждой — источник, счёт, период и сколько записано.
 * Загрузку с записями можно отменить.
 */
@Composable
fun ZhurnalZagruzok() {
    val c = LocalContext.current
    var version by remember { mutableIntStateOf(0) }
    // version is the remember key, so incrementing it reloads the log from Vypiski.
    val spisok = remember(version) { Vypiski.zhurnal(c) }
    var vse by remember { mutableStateOf(false) }

    // An empty log renders nothing, not even the heading.
    if (spisok.isEmpty()) return

    Text("Загруженные выписки", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
    // Shows the first five entries until the user expands the list, and there is no way to
    // collapse it again.
    val pokazat = if (vse) spisok else spisok.take(5)
    pokazat.forEach { z ->
        val sverka = z.doVkl
        // kogda is in epoch milliseconds and is turned into a date in the device time zone.
        val dataVyp = Instant.ofEpochMilli(z.kogda)
            .atZone(ZoneId.systemDefault()).toLocalDate()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Shows only the last four characters of the account. For example, an account
                // ending in 1234 gives " …1234", and an empty account gives no suffix.
                val nomer = if (z.schet.isNotEmpty()) " …" + z.schet.takeLast(4) else ""
                val do_ = sverka?.let { podpisDnya(it) } ?: "?"
                val otm = if (z.otmenen) " · отменена" else ""
                Text(
                    "${z.istochnik}$nomer · ${z.ot?.let { podpisDnya(it) } ?: "?"} — $do_$otm",
                    fontSize = 13.sp
                )
                // Any other koshelek value, including an empty one, is shown as «по памяти».
                val kuda = when (z.koshelek) {
                    "ip" -> "💼 ИП"
                    "smesh" -> "смешанная"
                    "lichnoe" -> "👤 личная"
                    else -> "по памяти"
                }
                Text(
                    "загружена ${podpisDnya(dataVyp).lowercase()} · записано ${z.zapisano} из ${z.strok} · $kuda · сверка: ${z.sverka}",
                    fontSize = 12.sp, color = OazisCveta.seryy
                )
            }
            // Cancel is offered only for loads that are not already cancelled and that wrote at
            // least one record.
            if (!z.otmenen && z.zapisano > 0) {
                KnopkaUdalit(
                    "Отменить", "загрузку «${z.istochnik}» (${z.zapisano} записей)",
                    OazisCveta.seryy,
                    "Все записи этой загрузки удалятся (и у семьи). Остальное не тронется."
                ) {
                    // After the records are deleted, the change is marked and version is bumped,
                    // so the log reloads with the new state of this load.
                    val udaleno = Baza.poluchit(c).udalitImport(z.id)
                    Izmeneniya.otmetit()
                    version++
                    Toast.makeText(c, "Удалено записей: $udaleno", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // The expand button appears only when there are more than five entries and the list is still
    // collapsed.
    if (spisok.size > 5 && !vse) {
        TextButton(onClick = { vse = true }) { Text("Все загрузки (${spisok.size})") }
    }
}
