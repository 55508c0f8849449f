/*
 * Renders a report's net totals per month as rows under a heading, newest month first. The entries
 * of otchet.poMesyacam are sorted by key, reversed and then walked with an iterator. Each row puts
 * the month's full standalone Russian name and year on the left, weighted to fill the spare width,
 * with the formatted sum on the right.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.TextStyle
import java.util.Locale
import kotlin.collections.reversed
import kotlin.collections.toSortedMap

@Composable
internal fun LazyItemScope.PoMesyacamItem(
    otchet: Proekty.Otchet,
) {
    Text("По месяцам, чистыми", Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold)
    // newest month first
    val iterator = otchet.poMesyacam.toSortedMap().entries.reversed().iterator()
    // An empty map leaves only the heading and the trailing spacer.
    while (iterator.hasNext()) {
        val (m, n) = iterator.next()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                "${m.month.getDisplayName(
                    TextStyle.FULL_STANDALONE,
                    Locale.forLanguageTag("ru")
                )} ${m.year}",
                Modifier.weight(1f),
            )
            // Zero and positive sums are green; only negative sums are red.
            Text(
                Summa.tekst(n),
                color = if (n >= 0) OazisCveta.zelenyy else Color(0xFFC62828),
            )
        }
    }
    Spacer(Modifier.height(24.dp))
}
