/*
 * Turns a per-Kopilka key lambda into a lookup by index; an index outside items throws.
 */
package ru.valrevia.dengi

private class CeliItemsKey(
    private val key: (Kopilka) -> Any,
    private val items: List<Kopilka>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
