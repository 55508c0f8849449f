/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.valrevia.dengi

internal val ProektItemsNullKey: (Any?) -> Any? = { null }
