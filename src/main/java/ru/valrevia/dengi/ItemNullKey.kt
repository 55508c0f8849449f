/*
 * A key function that returns null for every item.
 */
package ru.valrevia.dengi

object ItemNullKey: (Any?) -> Nothing? {
 override operator fun invoke(item: Any?) = null
}
