/*
 * Turns a per-Kopilka contentType lambda into a lookup by list index over items.
 */
package ru.valrevia.dengi

private class CeliItemsContentType(
    private val contentType: (Kopilka) -> Any?,
    private val items: List<Kopilka>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
