package ru.valrevia.dengi

import android.content.Context

/**
 * Шаг после того, как операция подтверждена или записана: то, что в коде
 * написано «после расхода / после покупки», и обновление виджета.
 */
object Uchet {
    fun posle(c: Context, op: Operaciya) {
        // Лимит месяца по категории (уведомление на 80 % и 100 %).
        Limity.proverit(c, op)
        // Челленджи: пополнение копилки по правилам и сообщение.
        Chellendzhi.poslePokupki(c, op)?.let {
            Uvedomleniya.prostoe(c, "🐷 Копилка", it, 995_000)
        }
        // Расход против открытого штрафа.
        Shtrafy.sverit(c, op)
        Vidzhet.obnovit(c)
    }
}
