/*
 * Bundles a Long summa with poluchatel and bank strings as one immutable data value.
 */
package ru.valrevia.dengi

data class Budushchee(val summa: Long, val poluchatel: String, val bank: String)
