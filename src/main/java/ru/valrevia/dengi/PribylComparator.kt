package ru.valrevia.dengi

import java.util.Comparator

/** Сравнение строк сезона по прибыли. */
class PribylComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast, so any element that is not a SezonStroka throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        (a as SezonStroka).pribyl.compareTo((b as SezonStroka).pribyl)
}
