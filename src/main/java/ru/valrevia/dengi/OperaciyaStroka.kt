package ru.valrevia.dengi

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Строка операции в списке месяца: нажатие открывает её для правки. */
@Composable
fun OperaciyaStroka(
    operaciya: Operaciya,
    modifier: Modifier = Modifier,
    naNazhatie: () -> Unit
) {
    Box(modifier) {
        StrokaOperacii(
            operaciya.dohod,
            operaciya.kategoriya,
            operaciya.opisanie,
            operaciya.summa,
            if (operaciya.koshelek == "ip") "💼 ИП" else null,
            naNazhatie
        )
    }
}
