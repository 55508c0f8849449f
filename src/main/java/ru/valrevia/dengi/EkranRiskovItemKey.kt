package ru.valrevia.dengi

class EkranRiskovItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    /**
     * index must lie within items, else IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
