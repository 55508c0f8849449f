package ru.valrevia.dengi

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? where T : Any {
    /**
     * Throws when p1 is outside items; contentType runs on every lookup.
     */
    override operator fun invoke(p1: Int) = contentType(items[p1])
}
