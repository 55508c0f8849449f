/*
 * ЗАГЛУШКА лицензионной службы кодов доступа (её сервер недоступен и не воссоздаётся).
 * Заменяет проверку кода оплаты/кода друга, которую делает BlokKodaDostupa.
 * Всегда отказывает: ни один код не проходит, признак оплаты не выставляется.
 */
package ru.valrevia.licenziya

object SluzhbaKodov {

    /** Ответ службы: принят ли код и что показать человеку. */
    class Otvet(val prinyat: Boolean, val soobshchenie: String)

    /** Проверка кода. Заглушка отказывает всегда. */
    fun proverit(@Suppress("UNUSED_PARAMETER") kod: String): Otvet =
        Otvet(false, "Код не принят: служба проверки кодов недоступна.")
}
