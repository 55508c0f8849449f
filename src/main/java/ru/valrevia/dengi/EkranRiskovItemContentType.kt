package ru.valrevia.dengi

class EkranRiskovItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Same index rule as the key mapper: must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
