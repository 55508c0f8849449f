/*
 * Handles the notification's two action buttons. It loads the operation named by the intent's "id"
 * extra, then either confirms it and runs follow-up accounting or hides it, and finally clears the
 * notification and records a change.
 */
package ru.valrevia.dengi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Обрабатывает нажатие кнопок «Верно» / «Не моё» на уведомлении. */
class DeystviePriemnik : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getLongExtra("id", 0L)
        val baza = Baza.poluchit(c)
        // If no operation matches the id (a missing extra reads as 0), it returns early and the
        // notification stays.
        val op = baza.odna(id) ?: return
        when (i.action) {
            "ru.valrevia.dengi.VERNO" -> {
                // Пользователь подтвердил операцию
                baza.podtverdit(op)
                Uchet.posle(c, op)
            }
            "ru.valrevia.dengi.NE_MOE" -> {
                baza.skryt(id)
            }
        }
        // This runs for any action once the operation exists, even an unrecognised one.
        Uvedomleniya.ubrat(c, id)
        Izmeneniya.otmetit()
    }

}
