package ru.valrevia.dengi

import android.content.Context

// Дело — один пункт в списке дел: значок, текст и кнопка с действием.

data class Delo(
    val emoji: String,          // значок пункта
    val tekst: String,          // сам пункт списка — что сделать
    val knopka: String,         // подпись кнопки рядом с пунктом
    val sdelat: (Context) -> Unit, // что делает кнопка
)
