package ru.valrevia.dengi

/**
 * Orders operations by date, newest first.
 */
class DenDescendingComparator<T> : kotlin.Comparator<Operaciya> where T : Any {
    /**
     * Passing p2 before p1 reverses the order, so a later den sorts first.
     */
    override fun compare(p1: Operaciya, p2: Operaciya) = compareValues(p2.den, p1.den)
}
