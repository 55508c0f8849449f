/*
 * Lists bank records waiting for confirmation in a «Проверьте» section whose title shows their
 * count. Nothing is drawn for an empty list.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.Composable

// «Проверьте»: записи из банка, ждущие подтверждения. Нажатие открывает запись.
@Composable
fun LentaProverte(ozhidayut: List<Operaciya>, otkryt: (Operaciya) -> Unit) {
    if (ozhidayut.isEmpty()) return
    Razdel("🔔", "Проверьте (${ozhidayut.size})") {
        for (o in ozhidayut) {
            StrokaOperacii(
                dohod = o.dohod, kategoriya = o.kategoriya, opisanie = o.opisanie, summa = o.summa,
                meta = listOf(podpisDnya(o.den), o.bank).filter { it.isNotEmpty() }.joinToString(" · "),
                naNazhatie = { otkryt(o) },
            )
        }
    }
}
