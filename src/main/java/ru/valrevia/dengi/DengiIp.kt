package ru.valrevia.dengi

/**
 * Plain value holder; equality, hashCode and copy come from the data class, field by field.
 */
data class DengiIp(
    val dohody: Long,        // доходы
    val rashody: Long,       // расходы
    val nalog: Long,         // налог
    val uplacheno: Long,     // сколько налога уже уплачено
    val vzyatoSebe: Long,    // сколько взято себе
    val naKartah: Long,      // сколько лежит на картах
    val otlozhit: Long,      // сколько надо отложить
    val mozhnoVzyat: Long,   // сколько можно взять себе
    val perevodovOtLyudey: Int,
    val summaOtLyudey: Long = 0,     // сумма переводов от людей
    val vzyatoSebeMesyac: Long = 0,  // сколько взято себе в этом месяце
)
