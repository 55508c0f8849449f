package ru.valrevia.dengi

import android.content.Context
import android.net.Uri
import android.os.Bundle

/**
 * Голос через приложение «Дела»: обращение к его ContentProvider.
 */
object GolosDel {
    private val MOST = Uri.parse("content://ru.valrevia.dela.golos")
    @Volatile private var kesh: Pair<Long, Boolean>? = null

    private fun est(c: Context): Boolean {
        // The provider check is reused for 60 000 ms; a result older than that is checked again.
        kesh?.let { if (System.currentTimeMillis() - it.first < 60_000) return it.second }
        val ok = try {
            // A missing provider, a null Bundle or an exception all count as unavailable.
            c.contentResolver.call(MOST, "golos_est", null, null)?.getBoolean("est") == true
        } catch (e: Throwable) { false }
        kesh = System.currentTimeMillis() to ok
        return ok
    }

    /** true — «Дела» взялись прочитать текст. */
    fun skazat(c: Context, tekst: String): Boolean {
        if (!est(c)) return false
        return try {
            c.contentResolver.call(MOST, "skazat", tekst, null)?.getBoolean("ok") == true
        } catch (e: Throwable) {
            kesh = null // сбросить кэш — перепроверить при следующем вызове
            false
        }
    }

    /**
     * Текст с именем впереди: «Имя. текст».
     */
    fun sPrefiksom(nazvanie: String, tekst: String): String {
        val t = tekst.trim()
        if (t.isEmpty()) return t
        // Если текст уже начинается с имени — не дублируем.
        if (t.lowercase().startsWith(nazvanie.lowercase())) return t
        return "$nazvanie. $t"
    }
}
