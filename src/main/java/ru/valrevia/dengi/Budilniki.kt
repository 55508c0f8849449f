package ru.valrevia.dengi

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.time.LocalDateTime
import java.time.ZoneId

object Budilniki {
    const val PODPISKI = "ru.valrevia.dengi.BUDILNIK_PODPISKI"        // ежедневно в CHAS_PODPISKI — подписки и платежи
    const val SOVET = "ru.valrevia.dengi.BUDILNIK_SOVET"              // совет
    const val BRIFING = "ru.valrevia.dengi.BUDILNIK_BRIFING"          // брифинг
    const val NAPOMINANIE = "ru.valrevia.dengi.BUDILNIK_NAPOMINANIE"  // ближайшее напоминание

    const val CHAS_PODPISKI = 10

    /** Час совета (0–23); по умолчанию 20. */
    fun chasSoveta(c: Context) = sharedPrefs(c).getInt("sovet_chas", 20)
    /** Совет включён? По умолчанию да. */
    fun sovetVkl(c: Context) = sharedPrefs(c).getBoolean("sovet_vkl", true)
    fun zapisatSovet(c: Context, vkl: Boolean, chas: Int) {
        sharedPrefs(c).edit()
            .putBoolean("sovet_vkl", vkl).putInt("sovet_chas", chas.coerceIn(0, 23)).apply()
        vse(c)
    }
    /** Брифинг; по умолчанию выкл. */
    fun brifingVkl(c: Context) = sharedPrefs(c).getBoolean("brifing_vkl", false)
    fun chasBrifinga(c: Context) = sharedPrefs(c).getInt("brifing_chas", 8)
    fun zapisatBrifing(c: Context, vkl: Boolean, chas: Int) {
        sharedPrefs(c).edit()
            .putBoolean("brifing_vkl", vkl).putInt("brifing_chas", chas.coerceIn(5, 12)).apply()
        vse(c)
    }

    private fun sharedPrefs(c: Context): SharedPreferences =
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    /** Ближайший момент для часа «каждый день»: сегодня, если ещё не прошёл, иначе завтра. */
    fun blizhayshiy(chas: Int, seychas: LocalDateTime = LocalDateTime.now()): LocalDateTime {
        val naChas = seychas.toLocalDate().atTime(chas, 0)
        // The isAfter check is strict. For hour 10, a time of 09:30 gives today at 10:00, but
        // exactly 10:00 gives tomorrow at 10:00.
        return if (naChas.isAfter(seychas)) naChas else naChas.plusDays(1)
    }

    /**
     * Назначить разовый будильник. null — будильник только снять.
     * Перед назначением отменяет прежний.
     */
    private fun postavit(c: Context, deystvie: String, kogda: LocalDateTime?, nomer: Int) {
        // Without an AlarmManager, nothing is cancelled or scheduled.
        val mgr = c.getSystemService(AlarmManager::class.java) ?: return
        // The request code tells the four alarms apart and must stay unique. The same code and
        // action return the same PendingIntent, which lets cancel drop the earlier alarm.
        val idem = PendingIntent.getBroadcast(
            c, nomer,
            Intent(c, BudilnikPriemnik::class.java).setAction(deystvie),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        mgr.cancel(idem)
        if (kogda != null) {
            // This fires once, even in Doze. The receiver reschedules it through vse.
            mgr.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                kogda.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                idem,
            )
        }
    }

    /** Пересчитать все будильники. */
    fun vse(c: Context) {
        try {
            // Ежедневный прогон подписок и платежей.
            postavit(c, PODPISKI, blizhayshiy(CHAS_PODPISKI), 9001)

            // Совет: будильник снимается.
            postavit(c, SOVET, null, 9002)

            // Брифинг: будильник снимается.
            postavit(c, BRIFING, null, 9003)

            // Напоминания: к моменту ближайшего.
            postavit(c, NAPOMINANIE, Napominaniya.blizhayshee(c), 9004)
        } catch (_: Exception) {
            // Ошибки назначения не выпускаются наружу.
        }
    }
}
