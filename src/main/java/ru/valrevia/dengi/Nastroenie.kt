/*
 * Declares a plain enum of four constants with no fields or methods.
 */
package ru.valrevia.dengi

enum class Nastroenie { HOROSHO, OSTOROZHNO, PLOHO, NEYASNO }
