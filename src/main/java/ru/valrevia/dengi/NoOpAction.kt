/*
 * A function with no arguments that does nothing.
 */
package ru.valrevia.dengi

internal object NoOpAction : Function0<Unit> {
    override fun invoke() {
    }
}
