/*
 * Share of the goal saved, clamped to 0..1 for the progress bar.
 */
package ru.valrevia.dengi

class DepositProgressFraction(private val kopilka: Kopilka) : () -> Float {
    override fun invoke(): Float = (kopilka.nakopleno.toFloat() / kopilka.cel.toFloat()).coerceIn(0f, 1f)
}
