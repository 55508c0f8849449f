package ru.valrevia.dengi

import java.time.LocalDate

// Денежная операция: доход или расход.
data class Operaciya(
    val id: Long = 0,
    val summa: Long,             // сумма операции
    val dohod: Boolean,          // true = доход, false = расход
    val kategoriya: String,
    val opisanie: String,
    val den: LocalDate,
    val vremya: String? = null,  // время операции (null = время неизвестно)
    val istochnik: String = "ruchnoy",
    val bank: String = "",       // банк, из которого пришла операция
    val karta: String = "",      // номер счёта/карты, если знаем
    val sostoyanie: String = "ok",   // состояние записи
    val syroe: String = "",      // исходная строка/текст разбора
    val uid: String = "",        // уникальный id операции из банка
    val avtor: String = "",      // чья запись (в общей книге)
    val sozdano: Long = 0,       // момент создания
    val koshelek: String = "lichnoe",   // к какому разделу книги относится
    val proekt: String = "",            // свободный тег внутри раздела ("" = без)
    val gruppa: String = "",            // группа верхнего уровня
    val podkat: String = ""             // подкатегория
)
