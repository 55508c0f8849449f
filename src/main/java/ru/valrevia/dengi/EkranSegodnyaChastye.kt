/*
 * Ranks categories from three months of records for the screen, and applies a new value to two
 * text states, speaking it only in voice mode.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Helpers for the EkranSegodnya screen: one builds the list of frequent categories,
// the other sets text state and speaks a value.

// Up to six most frequent categories of the last three months, with defaults when there are none.
internal fun ekranSegodnyaChastye(baza: Baza, today: LocalDate, dohod: Boolean): List<String> {
    val nachalo = today.minusMonths(3)

    // Catch-all categories are dropped so they never take one of the six slots; the rest are
    // ranked by record count.
    val otobrannye = baza.zaDni(nachalo, today)
        .filter { it.dohod == dohod && it.kategoriya != "Прочее" && it.kategoriya != "Прочие доходы" }
        .groupingBy { it.kategoriya }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
        .map { it.key }
        .take(6)

    // Defaults apply only when nothing matched; two frequent categories give a list of two, not
    // padded.
    return otobrannye.ifEmpty {
        if (dohod) listOf("Зарплата", "Подработка", "Продажи")
        else listOf("Продукты", "Кафе и доставка", "Транспорт", "Авто", "Дом и ЖКХ", "Маркетплейсы")
    }
}

internal fun ekranSegodnyaRazobratSkazal(kanal: String, otvet: androidx.compose.runtime.MutableState<String>, vvod: androidx.compose.runtime.MutableState<String>, ctx: Context, tekst: String) {
    otvet.value = tekst
    // The second field is always cleared, whatever the mode.
    vvod.value = ""
    if (kanal == "golos") {
        // Speaking runs on a new thread, so the caller does not wait for it.
        Thread { Rech.skazat(ctx, tekst) }.start()
    }
}
