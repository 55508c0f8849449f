package ru.valrevia.dengi

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Слушает уведомления всех приложений (нужно быть в «Доступе к уведомлениям»).
 * Операции со шторки разбирает BankiPriem. Своё приложение не режем.
 * При включённом «Сборе пушей» пришедшие пуши пишутся туда.
 */
class BankSlushatel : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        ekzemplyar = this
        getSharedPreferences("dengi", MODE_PRIVATE).edit().putLong("slushatel_svyaz", System.currentTimeMillis()).apply()
        dogonyat()   // разобрать уведомления, которые лежали в шторке до/во время отключения
    }

    override fun onListenerDisconnected() {
        ekzemplyar = null
        super.onListenerDisconnected()
    }

    fun dogonyat() {
        val c = this
        Thread {
            runCatching { BankiPriem.dogonyat(c, activeNotifications?.toList().orEmpty()) }
        }.start()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        runCatching { BankiPriem.prinyat(this, sbn) }
    }

    companion object {
        @Volatile var ekzemplyar: BankSlushatel? = null
    }
}
