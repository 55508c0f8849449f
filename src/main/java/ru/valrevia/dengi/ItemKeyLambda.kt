package ru.valrevia.dengi

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any where T : Any {
    /**
     * Throws when p1 is outside items; key runs on every lookup.
     */
    override operator fun invoke(p1: Int) = key(items[p1])
}
