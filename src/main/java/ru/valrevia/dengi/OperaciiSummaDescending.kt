/*
 * Sorts category groups by the total of their operation sums, largest first, because the arguments
 * to compareValues are swapped.
 */
package ru.valrevia.dengi

class OperaciiSummaDescending<T>(): Comparator<Pair<T, List<Operaciya>>> {
    override fun compare(o: Pair<T, List<Operaciya>>, o1: Pair<T, List<Operaciya>>): Int {
        val kfo1 = o1.second
        val kfo = o.second
        val summa1 = kfo1.sumOf { it.summa }
        val summa = kfo.sumOf { it.summa }
        return compareValues(summa1, summa)
    }
}
