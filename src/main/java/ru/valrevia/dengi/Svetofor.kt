/*
 * Four light states, the last one used when there is no data.
 */
package ru.valrevia.dengi

enum class Svetofor { ZELENYY, ZHELTYY, KRASNYY, NET_DANNYKH }
