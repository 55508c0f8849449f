package ru.valrevia.dengi

/** Напоминание по проекту: текст, тип, значение, время и следующее срабатывание [sled]. */
data class Napominanie(
    val id: Long, val proekt: String, val tekst: String, val tip: String, val znach: Int, val vremya: String, val sled: Long,
)
