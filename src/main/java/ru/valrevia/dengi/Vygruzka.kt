package ru.valrevia.dengi

import java.time.format.DateTimeFormatter

/** Выгрузка всех операций в CSV. Разделитель «;», в начале BOM.
 *  Разделитель целой и дробной части суммы — запятая. */
object Vygruzka {

    fun csv(ops: List<Operaciya>): String {
        val stroki = StringBuilder("﻿") // BOM
        stroki.append("Дата;Время;Тип;Сумма;Категория;Описание;Банк;Откуда\r\n")
        for (o in ops.sortedWith(compareBy({ it.den }, { it.vremya ?: "" }))) {
            stroki.append(o.den.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                .append(";")
                .append(o.vremya ?: "")
                .append(";")
                .append(if (o.dohod) "Доход" else "Расход")
                .append(";")
                .append(if (o.dohod) "" else "-")
                .append(o.summa / 100).append(",").append("%02d".format(o.summa % 100))
                .append(";")
                .append(esc(o.kategoriya))
                .append(";")
                .append(esc(o.opisanie))
                .append(";")
                .append(esc(o.bank))
                .append(";")
                .append(o.istochnik)
                .append("\r\n")
        }
        return stroki.toString()
    }

    private fun esc(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""
}
