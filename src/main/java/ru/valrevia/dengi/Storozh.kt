/*
 * Reports whether notification access is granted to this app's listener and whether that listener
 * has been bound and is still seeing bank messages. dostupVkl reads the system setting, and the
 * other three checks build on it or on stored timestamps. vernutSlushatelya and preduprezhdenie do
 * nothing when access is off. preduprezhdenie and poslednee read timestamps from the "dengi"
 * preferences. Which listener class is expected depends on Prilozhenie.vnutri.
 */
package ru.valrevia.dengi

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.service.notification.NotificationListenerService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Сторож — проверяет, что доступ к уведомлениям включён и служба-слушатель
 * действительно получает сообщения банка.
 */
object Storozh {

    const val SLUSHATEL_POPUTI = "ru.valrevia.dela.SlushatelUvedomleniy"

    private fun p(c: Context): SharedPreferences = c.getSharedPreferences("dengi", 0)

    fun dostupVkl(c: Context): Boolean {
        // The setting is a colon-separated list of "package/class" entries; a null value becomes
        // empty and matches nothing.
        val pl = Settings.Secure.getString(c.contentResolver, "enabled_notification_listeners") ?: ""
        return pl.split(':').any {
            // endsWith(".BankSlushatel") accepts both the short ".BankSlushatel" and the full
            // dotted class name after the slash.
            it.startsWith(c.packageName + "/") &&
                it.endsWith(if (Prilozhenie.vnutri(c)) SLUSHATEL_POPUTI else ".BankSlushatel")
        }
    }

    fun vernutSlushatelya(c: Context) {
        if (!dostupVkl(c)) return
        // Any exception from the rebind request is caught, so this call never throws.
        try {
            val cn = if (Prilozhenie.vnutri(c)) ComponentName(c.packageName, SLUSHATEL_POPUTI)
                     else ComponentName(c, BankSlushatel::class.java)
            NotificationListenerService.requestRebind(cn)
        } catch (_: Exception) {}
    }

    /** Текст предупреждения или null. */
    fun preduprezhdenie(c: Context, sey: Long = System.currentTimeMillis()): String? {
        if (!dostupVkl(c)) return null
        // Epoch milliseconds of the last bank message; 0 means none is recorded.
        val posledniy = p(c).getLong("bank_posledniy", 0L)
        val svyaz = p(c).getLong("slushatel_svyaz", 0L)

        // A listener that has never connected is reported before any staleness check.
        if (svyaz == 0L)
            return "Доступ к уведомлениям включён, но телефон ещё ни разу не запустил службу " +
                   "${Prilozhenie.imyaR(c)}. Откройте «Запуск приложений» и разрешите «${Prilozhenie.imya(c)}» работать в фоне."

        if (posledniy > 0) {
            val proshlo = sey - posledniy
            // 86_400_000 ms is one day, so the warning appears only after more than three days.
            // For example, 4.5 days of silence gives dnej = 4 through integer division.
            if (proshlo > 3 * 86_400_000L) {
                val dnej = proshlo / 86_400_000L
                return "Я $dnej дн. не видел сообщений банка. Если вы платили картой — телефон, похоже, остановил «${Prilozhenie.imya(c)}» в фоне. Проверьте «Запуск приложений»."
            }
        }
        return null
    }

    fun poslednee(c: Context): String? {
        val t = p(c).getLong("bank_posledniy", 0L).takeIf { it > 0 } ?: return null
        val z = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())
        val bank = p(c).getString("bank_posledniy_imya", "")
        // Produces "bank, day label HH:mm" in the system time zone, with the label computed
        // against today's date.
        return "$bank, ${podpisDnya(z.toLocalDate(), LocalDate.now()).lowercase()} ${z.format(DateTimeFormatter.ofPattern("HH:mm"))}"
    }
}
