package ru.valrevia.dengi

/** Правило «если операция подходит, то сделать». */
data class Pravilo(
    val id: Long,
    val soderzhit: String,     // надо найти это слово
    val tolkoRashod: Boolean,  // только на списание
    val tolkoIp: Boolean,      // только с ИП-карт
    val deystvie: String,      // действие, например "kopilka"
    val znachenie: String,
)
