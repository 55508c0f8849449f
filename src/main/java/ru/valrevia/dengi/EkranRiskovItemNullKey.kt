package ru.valrevia.dengi

// Тип содержимого по умолчанию для элементов списка: всегда null.
val EkranRiskovItemNullKey: (Any?) -> Nothing? = { item: Any? ->
    run {
    /**
     * Always null, so every item gets the same content type.
     */
    null
    }
}
