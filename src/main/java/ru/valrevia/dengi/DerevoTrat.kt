package ru.valrevia.dengi

/**
 * Дерево расходов: группа → категория → подкатегория → описание.
 *
 * Подкатегории записаны одной строкой через `/`. Поиск ищет весь
 * запрос целиком как подстроку любого уровня.
 */
object DerevoTrat {

    const val BEZ_GRUPPY = "Без группы"

    /** Путь операции в дереве: [группа, категория, …подкатегории, описание]. */
    fun urovni(o: Operaciya): List<String> {
        // A blank group is filed under BEZ_GRUPPY, so every path has a first level.
        val top = listOf(o.gruppa.ifBlank { BEZ_GRUPPY }, o.kategoriya)
        // Empty pieces from "a//b" or a trailing slash are dropped, so they add no level.
        val podkat = o.podkat.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        // A blank description becomes "—", so every path still ends in a leaf.
        val opisanie = o.opisanie.ifBlank { "—" }
        return top + podkat + listOf(opisanie)
    }

    /** Собрать дерево (только расходы), узлы — по убыванию суммы. */
    fun postroit(ops: List<Operaciya>): List<UzelTrat> {
        val pary = ops.filter { !it.dohod }.map { urovni(it) to it }
        return uroven(pary, 0)
    }

    private fun uroven(spisok: List<Pair<List<String>, Operaciya>>, i: Int): List<UzelTrat> {
        // A node's sum and count cover every operation below it. For example, two 100 and 50 ops
        // give 150 and 2. Children are built only if some path goes deeper.
        return spisok.filter { it.first.size > i }
            .groupBy { it.first[i] }
            .map { (key, value) ->
                UzelTrat(
                    key,
                    value.sumOf { it.second.summa },
                    value.size,
                    if (value.any { it.first.size != i + 1 }) uroven(value, i + 1) else emptyList(),
                    value.map { it.second },
                )
            }
            .sortedByDescending { it.summa }
    }

    /** Поиск по всем уровням дерева расходов; «ё» приравнивается к «е». */
    fun nayti(ops: List<Operaciya>, zapros: String): List<Operaciya> {
        val slova = zapros.trim().lowercase().replace('ё', 'е')
        // Queries shorter than two characters after trimming find nothing.
        if (slova.length < 2) return emptyList()
        return ops.filter { o ->
            !o.dohod && urovni(o).any { lvl ->
                lvl.lowercase().replace('ё', 'е').contains(slova)
            }
        }
    }
}
