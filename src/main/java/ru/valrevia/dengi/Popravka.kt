package ru.valrevia.dengi

import java.time.LocalDate

/** Распознанное исправление. Поле null = не менять. */
data class Popravka(
    val dohod: Boolean? = null,
    val summa: Long? = null,
    val den: LocalDate? = null,
    val koshelek: String? = null,
    val kategoriya: String? = null,
    val udalit: Boolean = false,
    val perevodSebe: Boolean = false,
    /** "kvartira" / "smeny" / "avtomaty" / "zakazy" — перенести запись в проект. */
    val proektTip: String? = null,
)
