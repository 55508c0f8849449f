package ru.valrevia.dengi

/** Голые итоги: доход, расход, вложено, залог. */
data class ItogProekta(
    val dohod: Long,
    val rashod: Long,
    val vlozheno: Long,
    val zalog: Long
) {
    /**
     * Goes negative when rashod exceeds dohod: 100 − 150 = −50.
     */
    val chistymi: Long get() = dohod - rashod
}
