package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

import java.time.LocalDate

object Podpiska {

    // Переключатель оплаты и подписки.
    const val OPLATA_VKL = true

    // Цена и правила.
    const val CENA_MESYAC = 217
    const val PROBNYKH_DNEY = 5
    const val OPLATA_URL = "https://pay.example/oplata/dengi"
    const val SOGLASHENIE = "https://docs.example/dengi/soglashenie.html"
    const val POLITIKA = "https://docs.example/dengi/privacy.html"

    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    // Первый запуск на этом телефоне (создаётся один раз и не сбрасывается).
    fun pervyyZapusk(c: Context): Long {
        val p = prefs(c)
        // Zero means "not recorded yet", so the first call stores the current time and later calls
        // return that same value.
        val m = p.getLong("pervyy_zapusk", 0L)
        if (m != 0L) return m
        val s = System.currentTimeMillis()
        p.edit().putLong("pervyy_zapusk", s).apply()
        return s
    }

    fun ostalosDney(c: Context): Int {
        // Whole days since first launch, rounded down: after 2.9 days proshlo is 2, so 3 of 5 days
        // remain.
        val proshlo = ((System.currentTimeMillis() - pervyyZapusk(c)) / 86_400_000L).toInt()
        // Once the trial is over this stays at 0.
        return (PROBNYKH_DNEY - proshlo).coerceAtLeast(0)
    }

    // Семейный премиум: до какой даты.
    fun semeynyyDo(c: Context): LocalDate? {
        // The date is stored in ISO text form by LocalDate.toString and read back with
        // LocalDate.parse.
        val s = prefs(c).getString("semya_premium_do", null) ?: return null
        return LocalDate.parse(s)
    }

    // Сохраняет дату семейного премиума (не дальше 40 дней вперёд); более позднюю сохранённую дату не сокращает.
    fun semeynyyDo(c: Context, ogo: LocalDate?) {
        val potolok = LocalDate.now().plusDays(40)
        // A null date saves nothing, and a date past today+40 is cut to today+40.
        val do_ = ogo?.let { if (it.isAfter(potolok)) potolok else it } ?: return
        val tek = semeynyyDo(c)
        // An equal date is rewritten unchanged, and an earlier one is dropped.
        if (tek != null && tek.isAfter(do_)) return
        prefs(c).edit().putString("semya_premium_do", do_.toString()).apply()
    }

    // Для оплаченной подписки: дата семейного доступа (35 дней вперёд).
    fun dlyaSemi(c: Context): LocalDate? {
        val po = prefs(c).getBoolean("oplacheno", false)
        // Recomputed from today on every call, so it stays inside the 40-day cap of the setter.
        return if (po) LocalDate.now().plusDays(35) else null
    }

    // Премиум-функции включены у всех.
    fun premium(@Suppress("UNUSED_PARAMETER") c: Context): Boolean {
        return true
    }

    fun otkryt(c: Context, adres: String) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adres)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // Отмена: автопродления нет, только сообщение.
    fun otmenit(c: Context) {
        Toast.makeText(c, "Подписка по коду — автопродления нет, отменять не нужно.", Toast.LENGTH_LONG).show()
    }

    fun kupit(c: Context) {
        Toast.makeText(c, "В проверочной версии оплата не нужна", Toast.LENGTH_LONG).show()
    }
}
