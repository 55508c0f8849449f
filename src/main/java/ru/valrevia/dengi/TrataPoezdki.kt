package ru.valrevia.dengi

/** Трата в поездке: кто заплатил, сколько (копейки), за что и за кого (пусто — за всех). */
data class TrataPoezdki(
    val id: Long,
    val kto: String,
    val summa: Long,
    val opisanie: String,
    val zaKogo: List<String>,
)
