/*
 * Spells a kopeck amount as rubles and kopecks with Russian plural forms. The sign is dropped, and
 * the kopeck part is left out when it is zero.
 */
@file:JvmName("RechKt")

package ru.valrevia.dengi

fun summaSlovami(kop: Long): String {
    val rub = Math.abs(kop) / 100
    val kopeyki = Math.abs(kop) % 100
    val rublevaya = when {
        // Teens take «рублей» even when the last digit is 1 to 4. For 111 rubles, 111 % 100 = 11,
        // so the result is «рублей», not «рубль».
        rub % 100 in 11..14 -> "рублей"
        rub % 10 == 1L -> "рубль"
        rub % 10 in 2..4 -> "рубля"
        else -> "рублей"
    }
    val stroka = StringBuilder("$rub $rublevaya")
    if (kopeyki > 0) {
        val kopeykovaya = when {
            kopeyki % 100 in 11..14 -> "копеек"
            kopeyki % 10 == 1L -> "копейка"
            kopeyki % 10 in 2..4 -> "копейки"
            else -> "копеек"
        }
        stroka.append(" $kopeyki $kopeykovaya")
    }
    return stroka.toString()
}
