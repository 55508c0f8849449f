package ru.valrevia.dengi

/** Значение по умолчанию: для любой строки списка возвращает null. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
