package ru.valrevia.dengi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ссылки на чеки, которые ждут открытия в браузере.
 * Хранятся в prefs списком JSON, не больше 500 последних.
 */
object BrauzerChekov {

    data class Zhdet(val id: String, val url: String, val ot: String,
                      val tema: String, val kogda: Long)

    private fun sharedPrefs(c: Context) = c.getSharedPreferences("dengi_pochta", Context.MODE_PRIVATE)

    fun zhdut(c: Context): List<Zhdet> {
        val a = runCatching {
            // A stored string that is not a JSON array is treated as an empty list rather than an
            // error.
            JSONArray(sharedPrefs(c).getString("brauzer", "[]")) }.getOrElse { JSONArray() }
        return (0 until a.length()).map { i ->
            a.getJSONObject(i).let {
                Zhdet(it.getString("id"), it.getString("url"), it.optString("ot"),
                    it.optString("tema"), it.optLong("kogda"))
            }
        }
    }

    private fun sohranit(c: Context, l: List<Zhdet>) {
        // New entries are appended at the end, so takeLast keeps the 500 newest and drops the
        // oldest.
        sharedPrefs(c).edit().putString("brauzer", JSONArray(
            l.takeLast(500).map { JSONObject().put("id", it.id).put("url", it.url)
                .put("ot", it.ot).put("tema", it.tema).put("kogda", it.kogda) }).toString()).apply()
    }

    fun otlozhit(c: Context, z: Zhdet) {
        val t = zhdut(c)
        // A duplicate id is ignored, so the first saved copy keeps its place and its data.
        if (t.any { it.id == z.id }) return
        sohranit(c, t + z)
    }

    fun ubrat(c: Context, id: String) {
        sohranit(c, zhdut(c).filterNot { it.id == id })
    }

    /**
     * Это страница входа, а не чек? Признаки входа ищутся в первых 3000 символах
     * («Войдите…», «Вход или регистрация…», «Получить код»…). Слова «итог» или
     * «кассов…» в тексте означают, что это всё же чек.
     */
    fun etoVhod(tekst: String): Boolean {
        // Login cues are searched only near the start, but receipt cues are searched in the whole
        // text. A receipt word anywhere overrides a login match.
        val nachalo = tekst.take(3000)
        val pohozeNaVhod = Regex(
            "(?iu)войдите|войти или зарегистр|вход или регистрац|" +
            "номер телефона|получить код|введите код").containsMatchIn(nachalo)
        val pohozeNaChek = Regex("(?iu)итог|кассов").containsMatchIn(tekst)
        return pohozeNaVhod && !pohozeNaChek
    }
}
