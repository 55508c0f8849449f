/*
 * Builds the action buttons of one found mail item's card from a Nahodka and the shared podrobno
 * flag. It adds one button per listed file still on disk, and viewer buttons for items whose vid
 * is "vypiska" or "ploshchadka". Removal goes through PochtaVsya.skryt, then obnovit lets the
 * caller reload its list.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.KartochkaNahodkiFlowContent(
    nahodka: Nahodka,
    vProekt: () -> Unit,
    context: Context,
    obnovit: () -> Unit,
    podrobno: MutableState<Boolean>,
) {
        // Показать или свернуть текст письма в карточке.
        TextButton(onClick = { podrobno.value = !podrobno.value }) { PodrobnoTextLambda(podrobno) }
        // Кнопка для каждого существующего скачанного файла: открывает его через otkrytFayl.
        nahodka.fayly.forEach { путь ->
            val fl = File(путь)
            // A path whose file no longer exists gets no button, so stale entries in fayly are
            // skipped without error.
            if (fl.exists()) TextButton(onClick = { otkrytFayl(context, fl) }) { FaylNameTextLambda(fl) }
        }
        // Matching files also keep their plain button from the loop above, so each such file shows
        // twice.
        if (nahodka.vid == "vypiska" || nahodka.vid == "ploshchadka") {
            val excelFajly = nahodka.fayly.map { File(it) }.filter {
                // The pattern is case-insensitive and anchored at the end: "report.XLSX" matches,
                // "report.xlsx.bak" does not.
                val rashirenie = Regex("(?i)\\.(pdf|xlsx|xls|csv|txt)$")
                it.exists() && rashirenie.containsMatchIn(it.name)
            }
            // The file goes to VypiskaActivity as a FileProvider content URI under the authority
            // from Prilozhenie.fayly, with a read grant so that activity can open it.
            excelFajly.forEach { fl ->
                TextButton(onClick = {
                    context.startActivity(
                        Intent(context, VypiskaActivity::class.java)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(FileProvider.getUriForFile(context, Prilozhenie.fayly(context), fl))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }) {
                    Text(text = "📊 Открыть Excel-ленту банка")
                }
            }
        }
        TextButton(onClick = vProekt) { Text(text = "В проект") }
        KnopkaUdalit(
            tekst = "Убрать",
            chto = "это письмо из списка",
            cvet = OazisCveta.seryy,
            poyasnenie = "Письмо в почте останется; из телефона удалятся только скачанные файлы.",
        ) {
            // skryt runs before obnovit so the reloaded list no longer holds this item.
            PochtaVsya.skryt(context, nahodka)
            obnovit()
        }
}
