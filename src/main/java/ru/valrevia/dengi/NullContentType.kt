package ru.valrevia.dengi

/** Content type used for list items that declare none. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every argument yields null, so all such items share one content type.
     */
    override fun invoke(p1: Any?) = null
}
