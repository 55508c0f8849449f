package ru.valrevia.dengi

/** Ключ строки ленивого списка по её индексу: ключ соответствующего элемента. */
fun ItemKeyFn(
    key: (SezonStroka) -> Any,
    items: List<SezonStroka>,
): (Int) -> Any = { index: Int ->
    run {
    /**
     * The index must be within items, otherwise the list lookup throws.
     */
    key(items[index])
    }
}
