/*
 * Formats the card that lists apartments with two losing months, using the name and monthly result
 * in each pair.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Текст карточки о квартирах, которые два месяца подряд в минусе. */
@Composable
internal fun SezonSignalCardText(
    signal: List<Pair<String, Long>>,
) {
    run {
        // The second value is negated before formatting, so a loss of -15000 is shown as a
        // positive monthly amount. An empty list leaves nothing before the period.
        Text(
            "Два месяца в минусе: ${signal.joinToString(", ") { "${it.first} " + "(~${Summa.tekst(-it.second)}/мес)" }}. " +
                "Сейчас окно среднесрока — сравните ниже.",
            modifier = Modifier.padding(12.dp),
            fontSize = 13.sp,
        )
    }
}
