package ru.valrevia.dengi

// Тип содержимого по умолчанию для элементов списка: всегда null.
object EkranRiskovItemNullKey : (Any?) -> Nothing? {
    /**
     * Always null, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
