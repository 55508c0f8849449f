package ru.valrevia.dengi

import java.time.LocalDate

/** Черновик операции до сохранения. */
data class Chernovik(
    val summa: Long,
    val dohod: Boolean,
    val kategoriya: String,
    val opisanie: String,
    val den: LocalDate,
    val ishodnik: String = "",
    val istochnik: String = "golos",
    val koshelek: String = "lichnoe",
    val proekt: String = ""
)
