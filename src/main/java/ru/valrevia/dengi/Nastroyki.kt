package ru.valrevia.dengi

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/**
 * Настройки приложения в SharedPreferences «dengi»: дни зарплаты,
 * план дохода и переключатели.
 */
object Nastroyki {
    private const val P = "dengi"
    private fun Context.prefs(): SharedPreferences =
        getSharedPreferences(P, Context.MODE_PRIVATE)

    /** Дни месяца с зарплатой, по возрастанию. Пусто — не настроено. */
    fun dniZarplaty(c: Context): List<Int> =
        razobratDni(c.prefs().getString("dni_zarplaty", "") ?: "")

    fun zapisatDni(c: Context, s: String) {
        // Saved in normalized form, so "30 и 15" is stored as "15, 30". "123" is read as 12 and 3.
        c.prefs().edit().putString("dni_zarplaty", razobratDni(s).joinToString(", ")).apply()
    }

    /** "15, 30" / "15 и 30" / "15/30" → [15, 30]; только числа 1..31. */
    fun razobratDni(s: String): List<Int> =
        Regex("\\d{1,2}").findAll(s).map { it.value.toInt() }
            .filter { it in 1..31 }.distinct().sorted().toList()

    // ——— план дохода ———

    /**
     * План дохода за месяц. Если он не задан и дни зарплаты не указаны,
     * возвращается средний доход за три прошлых месяца; это значение
     * пересчитывается не чаще раза в день.
     */
    fun dohodPlan(c: Context): Long {
        val p = c.prefs().getLong("dohod_plan", 0L)
        // A manual plan, or pay days being set, returns the stored value unchanged, even if that
        // value is 0.
        if (p > 0 || dniZarplaty(c).isNotEmpty()) return p
        val nyn = LocalDate.now()
        val segodnya = nyn.toString()
        val pr = c.prefs()
        // The cached average is valid only on the date it was computed.
        if (pr.getString("sred_den", "") == segodnya) return pr.getLong("sred_dohod", 0L)
        // The window covers three whole calendar months, ending on the day before the 1st of the
        // current month.
        val zap = Baza.poluchit(c).zaDni(nyn.withDayOfMonth(1).minusMonths(3), nyn.withDayOfMonth(1).minusDays(1))
        val s = Byudzhet.sredniyDohod(zap, nyn)
        pr.edit().putString("sred_den", segodnya).putLong("sred_dohod", s).apply()
        return s
    }

    /** Задан ли план вручную. */
    fun dohodPlanZadan(c: Context): Boolean = c.prefs().getLong("dohod_plan", 0L) > 0L

    fun zapisatDohod(c: Context, kop: Long) {
        // A negative amount becomes 0, which means "not set". Dropping sred_den forces the average
        // to be recomputed.
        c.prefs().edit().putLong("dohod_plan", kop.coerceAtLeast(0)).remove("sred_den").apply()
    }

    /** Включена ли работа с SMS. По умолчанию — да. */
    fun smsVkl(c: Context): Boolean = c.prefs().getBoolean("sms_vkl", true)
    fun zapisatSms(c: Context, da: Boolean) { c.prefs().edit().putBoolean("sms_vkl", da).apply() }

    /** По умолчанию — да. */
    fun znakomyeSami(c: Context): Boolean = c.prefs().getBoolean("znakomye_sami", true)
    fun zapisatZnakomye(c: Context, da: Boolean) { c.prefs().edit().putBoolean("znakomye_sami", da).apply() }

    /** По умолчанию — да. */
    fun soobshchatSamo(c: Context): Boolean = c.prefs().getBoolean("soobshchat_samo", true)
    fun zapisatSoobshchat(c: Context, da: Boolean) { c.prefs().edit().putBoolean("soobshchat_samo", da).apply() }

    /** Отложенная сумма; не бывает меньше нуля. */
    fun kopit(c: Context): Long = c.prefs().getLong("kopit", 0L)
    fun zapisatKopit(c: Context, kop: Long) { c.prefs().edit().putLong("kopit", kop.coerceAtLeast(0)).apply() }
}
