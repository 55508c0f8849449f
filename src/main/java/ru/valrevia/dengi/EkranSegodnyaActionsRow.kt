/*
 * Renders a full-width row of four action buttons for the today screen. One sets the shared okno
 * flag to true. One opens the system document picker and passes the chosen file to
 * VypiskaActivity. The other two write a new tab value into Navigaciya.vkladka.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ряд кнопок действий: счета, выписка, итоги, поиск
@Composable
fun LazyItemScope.EkranSegodnyaActionsRow(c: Context, okno : MutableState<Boolean>) {
    // The launcher is created during composition and remembered, so it exists before any click. A
    // cancelled pick returns null and starts nothing. The read-URI grant lets VypiskaActivity open
    // the forwarded document.
    val pickPdf = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { c.startActivity(Intent(c, VypiskaActivity::class.java).setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    }

    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        KnopkaDeystviya("💳", "Счета") { okno.value = true }
        KnopkaDeystviya("📥", "Выписка") {
            // The OpenDocument MIME filter admits PDF, any text type, generic binary and xlsx
            // spreadsheets.
            pickPdf.launch(arrayOf(
                "application/pdf", "text/*", "application/octet-stream",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        }
        KnopkaDeystviya("📊", "Итоги") { Navigaciya.vkladka = "mesyac" }
        KnopkaDeystviya("🔎", "Найти") { Navigaciya.vkladka = "eshche" }
    }
}
