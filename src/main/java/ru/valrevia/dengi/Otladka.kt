package ru.valrevia.dengi

import android.content.Context
import android.os.Build
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Журнал отладки в настройках dengi_otladka: что пришло от банков, что не разобрано,
 * что не понято в почте (и журнал браузера чеков под ключом brauzer — его пишет
 * BrauzerChekovActivity). otchet() собирает всё в текст для «📋 Сообщение об ошибке».
 */
object Otladka {
    private const val FAYL = "dengi_otladka"

    // Сколько последних записей храним под каждым ключом.
    private const val SKOLKO = 30
    private const val RAZDELITEL = "\n"

    private val VREMYA = DateTimeFormatter.ofPattern("dd.MM HH:mm")

    /** Дописать строку в журнал под ключом [klyuch], оставляя последние записи. */
    @Synchronized
    private fun zapisat(c: Context, klyuch: String, s: String) {
        val p = c.getSharedPreferences(FAYL, Context.MODE_PRIVATE)
        val bylo = (p.getString(klyuch, "") ?: "").split(RAZDELITEL).filter { it.isNotBlank() }
        val stroka = LocalDateTime.now().format(VREMYA) + " " + s.replace(RAZDELITEL, " ")
        p.edit().putString(klyuch, (bylo + stroka).takeLast(SKOLKO).joinToString(RAZDELITEL)).apply()
    }

    /** Что пришло от банка и чем кончилось. */
    fun bank(c: Context, s: String) = zapisat(c, "bank", s)

    /** Сообщение, которое не удалось разобрать; [chto] — откуда (банк, «выписка», «realty»…). */
    fun neRazobrano(c: Context, chto: String, s: String) = zapisat(c, "ne_razobrano", "$chto: $s")

    /** Письмо, в котором не нашли чек. */
    fun pochta(c: Context, s: String) = zapisat(c, "pochta", s)

    /** Текст сообщения об ошибке: версия, телефон и все журналы. */
    fun otchet(c: Context): String {
        val versiya = runCatching {
            c.packageManager.getPackageInfo(c.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val p = c.getSharedPreferences(FAYL, Context.MODE_PRIVATE)
        val razdely = listOf(
            "bank" to "Банки", "ne_razobrano" to "Не разобрано",
            "pochta" to "Почта", "brauzer" to "Браузер чеков"
        )
        return buildString {
            append("Оазис · Деньги ").append(versiya).append('\n')
            append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT)
                .append(") · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            for ((klyuch, nazvanie) in razdely) {
                val zhurnal = p.getString(klyuch, "") ?: ""
                append('\n').append("== ").append(nazvanie).append(" ==").append('\n')
                // Журнал браузера пишется через « · », остальные — построчно.
                val stroki = if (klyuch == "brauzer") zhurnal.replace(" · ", "\n") else zhurnal
                append(if (stroki.isBlank()) "пусто" else stroki.trim()).append('\n')
            }
        }
    }
}
