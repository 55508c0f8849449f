/*
 * Exposes named Compose colours as computed properties, so each read calls pick afresh and picks
 * up the current Tema.temnaya value.
 */
package ru.valrevia.dengi

import androidx.compose.ui.graphics.Color

/**
 * Палитра: у каждого цвета светлый и тёмный вариант, выбор — по Tema.temnaya.
 */
object OazisCveta {
    /**
     * Each argument is a 0xAARRGGBB Long literal for the Compose Color(Long) constructor; the
     * light value comes first and the dark value second.
     */
    private fun pick(svet: Long, temn: Long) = Color(if (Tema.temnaya) temn else svet)

    val zelenyy get() = pick(0xFF16A07B, 0xFF4FC79F)
    val zelenyyTemnyy get() = pick(0xFF0B6E57, 0xFF8FD9C0)
    val myatnyy get() = pick(0xFFE6F4EE, 0xFF1F3A31)
    val pesok get() = pick(0xFFFFF4E0, 0xFF3A3122)
    val solnce get() = pick(0xFFFFD166, 0xFFE0B54F)

    val fon get() = pick(0xFFF2F5F3, 0xFF0D1613)
    val tekst get() = pick(0xFF14261F, 0xFFE6EFE9)
    val seryy get() = pick(0xFF5B6B64, 0xFF9DB0A7)
    val karta get() = pick(0xFFFFFFFF, 0xFF16241F)
    val svetlyyFon get() = pick(0xFFEFF3F1, 0xFF223029)
    val rozovyy get() = pick(0xFFFFEBEE, 0xFF3B2226)
    val zelenyyFon get() = pick(0xFFEAF6EC, 0xFF1C3328)
    val vybran get() = pick(0xFFDCE5E1, 0xFF2A3A33)
}
