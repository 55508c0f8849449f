package ru.valrevia.dengi

import android.content.Context
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Подписи полей и кнопок раздела «Чеки из почты» (RazdelPochtyContent).

@Composable
internal fun MetkaAdresa() = Text("Адрес почты")

// Пароль не показывается никогда; подпись говорит, сохранён ли он уже.
@Composable
internal fun MetkaParolya(c: Context) =
    Text(if (Pochta.nastroena(c)) "Пароль сохранён — можно вписать новый" else "Пароль приложения")

@Composable
internal fun MetkaPapki() = Text("Папка с чеками")

// Папки ящика после «Найти папки»: выбранная подсвечена, нажатие ставит её в поле папки.
@Composable
internal fun VyborPapki(papki: MutableState<List<String>>, papka: MutableState<String>) {
    for (imya in papki.value) {
        FilterChip(selected = papka.value == imya, onClick = { papka.value = imya }, label = { Text(imya) })
    }
}

@Composable
internal fun NadpisPoluchitPapki() = Text("Найти папки")

@Composable
internal fun NadpisZabratCheki(idet: MutableState<Boolean>) =
    Text(if (idet.value) "Смотрит ящик…" else "Забрать чеки")

// Сброс границы: следующий прогон перечитывает почту за год.
@Composable
internal fun NadpisSbrosit() = Text("Перечитать за год")

@Composable
internal fun NadpisPrikrepit() = Text("Прикрепить к тратам")

@Composable
internal fun NadpisPokazat() = Text("Показать")

@Composable
internal fun NadpisDobavit() = Text("Записать тратой")
