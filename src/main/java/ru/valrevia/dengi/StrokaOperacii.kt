/*
 * Turns a typed money amount into a Long through Summa.izRubley and draws one operation row with
 * Compose. summaIzPolya returns null for anything that is not a positive number below 1e11.
 * StrokaOperacii shows a category circle, text and signed amount, and sends row taps to naNazhatie.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Сумма из поля ввода: пробелы, «₽» и «р» отбрасываются, запятая читается как точка. */
fun summaIzPolya(s: String): Long? {
    // Every whitespace, no-break space, ruble sign and lowercase р is removed wherever it appears,
    // so "1 234,50 ₽" becomes "1234.50".
    val cifry = s.replace(Regex("[\\s\u00A0\u202F₽р]"), "").replace(',', '.')
    val d = cifry.toDoubleOrNull()
    // Zero, negatives, NaN and infinity all fail these checks and give null.
    return if (d != null && d > 0 && d < 1e11) Summa.izRubley(d) else null
}

/** Копейки — в текст поля ввода, который summaIzPolya прочтёт обратно: 150050 → "1500,50". */
fun poleIzSummy(kop: Long): String = Summa.tekst(kop).removeSuffix("\u00a0\u20bd").replace("\u202f", "")

/** Строка операции: кружок категории · описание и подпись · сумма [· действие]. */
@Composable
fun StrokaOperacii(
    dohod: Boolean,
    kategoriya: String,
    opisanie: String,
    summa: Long,
    meta: String?,
    naNazhatie: () -> Unit,
    naUdalenie: (() -> Unit)? = null,
) {
    // Clipping before clickable keeps the tap ripple rounded, and padding after it keeps the
    // padded area clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable { naNazhatie() }
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KruzhokKategorii(kategoriya)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text column take only the leftover width, so long text is cut with an
        // ellipsis.
        Column(Modifier.weight(1f)) {
            Text(opisanie, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With a null meta only the category is shown.
            Text(
                kategoriya + (meta?.let { " · $it" } ?: ""),
                color = OazisCveta.seryy,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An expense is negated before formatting, so a summa of 500 with dohod false is shown as
        // minus 500.
        Text(
            Summa.tekst(if (dohod) summa else -summa, znak = true),
            color = if (dohod) OazisCveta.zelenyy else OazisCveta.tekst,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            style = CIFRY,
        )
        // The × button appears only when naUdalenie is given.
        if (naUdalenie != null) TextButton(naUdalenie) { Text("×", color = OazisCveta.seryy, fontSize = 16.sp) }
    }
}
