package ru.valrevia.dengi

import android.content.Context

/**
 * Шаг после того, как операция подтверждена или записана: то, что в коде
 * написано «после расхода / после покупки», и обновление виджета.
 */
object Uchet {
    fun posle(c: Context, op: Operaciya) {
        // Лимит месяца по категории (уведомление на 80 % и 100 %).
        runCatching { Limity.proverit(c, op) }
        // Челленджи: пополнение копилки по правилам и сообщение.
        runCatching { Chellendzhi.poslePokupki(c, op) }.getOrNull()?.let {
            Uvedomleniya.prostoe(c, "🐷 Копилка", it, 995_000)
        }
        // Расход против открытого штрафа.
        runCatching { Shtrafy.sverit(c, op) }
        runCatching { Vidzhet.obnovit(c) }
    }
}
