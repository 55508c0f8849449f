/*
 * Maps a list index to the key computed from that item.
 */
package ru.valrevia.dengi

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any>): (Int) -> Any {
  override operator fun invoke(i: Int) = key(items.get(i))
}
