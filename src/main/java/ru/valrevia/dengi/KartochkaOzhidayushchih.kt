/*
 * Draws the Ozon receipts block: a heading, a hint and a wrapping row of action buttons. The hint
 * depends on how many letters are waiting for an Ozon login. The buttons are supplied by
 * RazdelPochtyFlowContent. The states idet, status and izm belong to the caller and are passed
 * through unchanged, so the buttons can report progress and trigger a reload there.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Карточка чеков Ozon в разделе «Чеки из почты»: сколько писем ждут входа в Ozon,
// и два шага — найти такие письма в ящике, затем забрать чеки во встроенном браузере.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KartochkaOzhidayushchih(
    kol: Int,
    context: Context,
    idet: MutableState<Boolean>,
    status: MutableState<String>,
    izm: MutableIntState,
) {
    Column(Modifier.padding(12.dp)) {
        Text("🛒 Чеки Ozon", fontWeight = FontWeight.SemiBold)
        Text(
            if (kol > 0) "Ждут входа в Ozon: $kol. Войдите в Ozon во встроенном браузере — чеки заберутся сами."
            else "Ozon присылает чек ссылкой, без входа его не прочитать: сначала найдите такие письма.",
            color = OazisCveta.seryy, fontSize = 12.sp,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            RazdelPochtyFlowContent(context, kol, idet, status, izm)
        }
    }
}
