package ru.valrevia.dengi

/** Тип содержимого строки ленивого списка по её индексу: тип соответствующего элемента. */
fun ItemTypeFn(
    contentType: (SezonStroka) -> Any?,
    items: List<SezonStroka>,
): (Int) -> Any? = { index: Int ->
    run {
    /**
     * Uses the same index lookup as the key; the type itself may be null.
     */
    contentType(items[index])
    }
}
