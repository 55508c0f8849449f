package ru.valrevia.dengi

/**
 * Узел дерева расходов (DerevoTrat.postroit): имя уровня, сумма и число операций под ним,
 * дочерние узлы (пусто у листа) и сами операции узла.
 */
data class UzelTrat(
    val imya: String,
    val summa: Long,
    val skolko: Int,
    val deti: List<UzelTrat>,
    val ops: List<Operaciya>,
)
