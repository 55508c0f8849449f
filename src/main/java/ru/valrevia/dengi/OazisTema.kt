package ru.valrevia.dengi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Тема приложения поверх MaterialTheme: светлая или тёмная — по Tema.temnaya (Tema.kt),
 * цвета — из OazisCveta. Tema.rezhim — Compose-состояние, поэтому смена темы
 * (Tema.zapisat) перекрашивает экран сразу.
 */
@Composable
fun OazisTema(soderzhimoe: @Composable () -> Unit) {
    // Тёмная и светлая схемы различаются своими умолчаниями и onPrimary.
    val shema = (if (Tema.temnaya) darkColorScheme() else lightColorScheme()).copy(
        primary = OazisCveta.zelenyy,
        onPrimary = if (Tema.temnaya) Color.Black else Color.White,
        primaryContainer = OazisCveta.myatnyy,
        onPrimaryContainer = OazisCveta.tekst,
        secondary = OazisCveta.zelenyyTemnyy,
        secondaryContainer = OazisCveta.zelenyyFon,
        onSecondaryContainer = OazisCveta.tekst,
        tertiary = OazisCveta.solnce,
        background = OazisCveta.fon,
        onBackground = OazisCveta.tekst,
        surface = OazisCveta.fon,
        onSurface = OazisCveta.tekst,
        surfaceVariant = OazisCveta.svetlyyFon,
        onSurfaceVariant = OazisCveta.seryy,
        surfaceContainer = OazisCveta.karta,
        surfaceContainerHigh = OazisCveta.karta,
        surfaceContainerHighest = OazisCveta.vybran,
        surfaceContainerLow = OazisCveta.karta,
        outline = OazisCveta.seryy,
    )
    MaterialTheme(colorScheme = shema, content = soderzhimoe)
}
