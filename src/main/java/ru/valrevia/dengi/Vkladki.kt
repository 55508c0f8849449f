package ru.valrevia.dengi

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val RU = Locale("ru")

/**
 * Short weekday, day without leading zero, and the full month name in Russian.
 */
private val DEN_MESYAC: DateTimeFormatter = DateTimeFormatter.ofPattern("EE, d MMMM", RU)

/**
 * Each entry is key, icon and label; the keys match those in VKLADKI_VNUTRI.
 */
val VKLADKI: List<Triple<String, String, String>> = listOf(
    Triple("segodnya", "💰", "Сегодня"),
    Triple("mesyac", "📊", "Итоги"),
    Triple("podpiski", "🏠", "Проекты и ИП"),
    Triple("eshche", "⚙️", "Ещё"),
)

internal val VKLADKI_VNUTRI: List<Pair<String, String>> = listOf(
    "segodnya" to "💸 Траты",
    "mesyac" to "📊 Итоги",
    "podpiski" to "🏠 Проекты и ИП",
    "eshche" to "⚙️ Настройки",
)

/** Подпись дня: «Сегодня», «Вчера», иначе — день недели и дата. */
internal fun podpisDnya(d: LocalDate, segodnya: LocalDate = LocalDate.now()): String = when (d) {
    // Compared by equals, so only the calendar date matters; callers can pass a fixed segodnya
    // instead of the current date.
    segodnya -> "Сегодня"
    segodnya.minusDays(1) -> "Вчера"
    else -> d.format(DEN_MESYAC)
}

/** «5 дней» / «1 день» / «2 дня». */
fun dney(n: Int): String {
    val slovo = when {
        // Checked before the last digit so 11–14 take "дней": 12 gives "12 дней", but 22 gives "22
        // дня".
        n % 100 in 11..14 -> "дней"
        n % 10 == 1 -> "день"
        n % 10 in 2..4 -> "дня"
        else -> "дней"
    }
    return "$n $slovo"
}
