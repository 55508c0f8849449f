package ru.valrevia.dengi

/** Обещанный возврат: сумма, получатель и банк. */
data class ObeshchanVozvrat(val summa: Long, val poluchatel: String, val bank: String)
