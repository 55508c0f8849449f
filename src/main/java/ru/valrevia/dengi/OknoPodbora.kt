/*
 * Shows a dialog of entries whose amount is within 1% and whose date is within 7 days of the given
 * ones. The entries come from receipts when chekom is true, and from non-income Baza entries
 * otherwise. The candidates are built once as id-label pairs and then shown as buttons.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.abs

// Dialog that offers entries close in amount (within 1%) and date to the one being chosen.
@Composable
fun OknoPodbora(
    summa: Long,
    den: LocalDate,
    chekom: Boolean,
    vybrano: (String) -> Unit,
    zakryt: () -> Unit
) {
    val context = LocalContext.current
    // remember has no keys, so this list is computed only on first composition; if summa, den or
    // chekom change while the dialog is shown, the list is not rebuilt.
    val kandidaty: List<Pair<String, String>> = remember {
        if (chekom) {
            // The check abs(diff) * 100 <= summa means that for summa 5000, amounts 4950 through
            // 5050 pass; the date gap is counted in epoch days on either side.
            Cheki.vse(context)
                .filter { abs(it.summa - summa) * 100 <= summa && abs(it.den.toEpochDay() - den.toEpochDay()) <= 7 }
                .map { it.id.toString() to "${podpisDnya(it.den)} · ${it.magazin} · ${Summa.tekst(it.summa)}" }
        } else {
            val baza = Baza.poluchit(context)
            // Baza is asked only for the ±7-day window, so only the income flag and the amount are
            // checked here; receipt ids are turned into strings so both branches give the same
            // pair type.
            baza.zaDniKromeSkrytyh(den.minusDays(7), den.plusDays(7))
                .filter { !it.dohod && abs(it.summa - summa) * 100 <= summa }
                .map { it.uid to "${podpisDnya(it.den)} · ${it.opisanie} · ${Summa.tekst(it.summa)}" }
        }
    }

    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = { TextButton(onClick = zakryt) { Text("Закрыть") } },
        title = { Text(if (chekom) "Какой чек?" else "К какой трате?") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (kandidaty.isEmpty()) {
                    Text(
                        "Не нашёл ничего с суммой около ${Summa.tekst(summa)} в ±7 дней.",
                        fontSize = 13.sp
                    )
                }
                // On a tap, vybrano gets the id first, and only then is the dialog closed through
                // zakryt.
                kandidaty.forEach { (id, nadpis) ->
                    TextButton(onClick = { vybrano(id); zakryt() }) { Text(nadpis) }
                }
            }
        }
    )
}
