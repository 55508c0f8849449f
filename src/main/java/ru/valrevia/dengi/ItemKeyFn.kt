package ru.valrevia.dengi

/** Ключ строки ленивого списка по её индексу: ключ соответствующего элемента. */
class ItemKeyFn(
    private val key: (SezonStroka) -> Any,
    private val items: List<SezonStroka>,
) : (Int) -> Any {
    /**
     * The index must be within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
