/*
 * Content-type function for shift items that ignores its argument and always returns null.
 */
package ru.valrevia.dengi

internal val SmenaItemsNullKey: (Any?) -> Any? = { null }
