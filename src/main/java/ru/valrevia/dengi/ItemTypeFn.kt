package ru.valrevia.dengi

/** Тип содержимого строки ленивого списка по её индексу: тип соответствующего элемента. */
class ItemTypeFn(
    private val contentType: (SezonStroka) -> Any?,
    private val items: List<SezonStroka>,
) : (Int) -> Any? {
    /**
     * Uses the same index lookup as the key; the type itself may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
