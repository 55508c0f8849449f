package ru.valrevia.dengi

// Категория справочника (Kategorii.RASHODY / DOHODY): название, значок, доход ли она,
// и слова, по которым Kategorii.uznat узнаёт её в тексте операции.
class Kategoriya(
    val nazvanie: String,
    val emoji: String,
    val dohod: Boolean,
    val slova: List<String>
)
