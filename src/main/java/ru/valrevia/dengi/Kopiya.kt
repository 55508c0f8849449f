/*
 * Serializes every listed table and two preference files into one JSON object, and restores them
 * from it. sdelat writes a header, then each table as an array of row objects keyed by column
 * name, then each preference map with type tags. vosstanovit checks the header marker and rewrites
 * all tables inside one transaction. It then writes the preferences and stamps the copy date that
 * posledniaya reads.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/** Резервная копия базы и настроек в JSON. Восстановление заменяет таблицы и настройки целиком. */
object Kopiya {

    /** Таблицы, попадающие в копию. */
    private val TABLICY = listOf(
        "operacii", "pamyat", "podpiski", "kopilki", "chellendzhi",
        "udaleno", "vygoda", "vozvraty", "keshbek", "shtrafy", "dolgi",
        "poezdki", "poezdka_traty",
        "koshelek_pamyat", "gruppy_pamyat", "proekty", "obyazatelstva", "riski_sobytiya", "sezon",
        "importy", "smeny", "cheki", "pravila",
        "broni", "dokumenty", "napominaniya", "zapravki", "karty", "pochta",
    )
    /**
     * This value is written into every copy and compared on restore; a copy without this exact
     * value is refused before anything is changed.
     */
    private const val PRILOZHENIE = "ru.valrevia.dengi"

    /** JSON-копия: таблицы из TABLICY + настройки. */
    fun sdelat(c: Context): String {
        val db = Baza.poluchit(c).readableDatabase
        val koren = JSONObject()
            .put("prilozhenie", PRILOZHENIE)
            .put("versiya_bazy", 17)
            .put("kogda", LocalDateTime.now().toString())
        for (tab in TABLICY) {
            val massiv = JSONArray()
            db.rawQuery("SELECT * FROM $tab", null).use { q ->
                while (q.moveToNext()) {
                    val stroka = JSONObject()
                    for (i in 0 until q.columnCount) {
                        val im = q.getColumnName(i)
                        // SELECT * exports whatever columns the table has. Integers stay JSON
                        // numbers and NULL becomes JSON null, while every other type, REAL
                        // included, is read with getString and saved as a string.
                        when (q.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> stroka.put(im, JSONObject.NULL)
                            Cursor.FIELD_TYPE_INTEGER -> stroka.put(im, q.getLong(i))
                            else -> stroka.put(im, q.getString(i))
                        }
                    }
                    massiv.put(stroka)
                }
            }
            koren.put(tab, massiv)
        }
        // настройки
        for (id in listOf("dengi", "dengi_limity")) {
            val p = c.getSharedPreferences(id, Context.MODE_PRIVATE)
            val obj = JSONObject()
            // Each value is stored as an object with t, the Java simple class name, and v, the
            // value, so vosstanovit can pick the matching typed setter. For example, a Long saved
            // as 5 comes back through putLong, not putInt.
            for ((k, v) in p.all) obj.put(k, JSONObject().put("t", v?.javaClass?.simpleName).put("v", v))
            koren.put("nastroyki_$id", obj)
        }
        return koren.toString()
    }

    /** Восстановить из JSON — заменяет таблицы и настройки целиком. Возвращает число операций. */
    fun vosstanovit(c: Context, tekst: String): Int {
        val koren = JSONObject(tekst)
        require(koren.optString("prilozhenie") == PRILOZHENIE) { "Это не копия «Денег»" }
        val db = Baza.poluchit(c).writableDatabase
        db.beginTransaction()
        try {
            for (tab in TABLICY) {
                // The table is cleared before its array is looked up, so a table missing from the
                // copy ends up empty.
                db.delete(tab, null, null)
                val m = koren.optJSONArray(tab) ?: continue
                for (i in 0 until m.length()) {
                    val o = m.getJSONObject(i)
                    val cv = ContentValues()
                    for (k in o.keys()) {
                        val v = o.get(k)
                        when (v) {
                            // Double or Float values go in as REAL and other numbers as long;
                            // anything that is not a number or null is stored as its string form.
                            JSONObject.NULL -> cv.putNull(k)
                            is Double, is Float -> cv.put(k, (v as Number).toDouble())
                            is Number -> cv.put(k, v.toLong())
                            else -> cv.put(k, v.toString())
                        }
                    }
                    // insertOrThrow turns a bad row into an exception. That skips
                    // setTransactionSuccessful, so endTransaction rolls back every table,
                    // including the ones already rewritten.
                    db.insertOrThrow(tab, null, cv)
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // настройки
        for (id in listOf("dengi", "dengi_limity")) {
            // Preferences are written only after the tables commit, and only for keys present in
            // the copy; existing keys that are not in it are kept.
            val obj = koren.optJSONObject("nastroyki_$id") ?: continue
            val ed = c.getSharedPreferences(id, Context.MODE_PRIVATE).edit()
            for (k in obj.keys()) {
                val rec = obj.getJSONObject(k); val v = rec.optString("t")
                when (v) {
                    "Boolean" -> ed.putBoolean(k, rec.getBoolean("v"))
                    "Integer" -> ed.putInt(k, rec.getInt("v"))
                    "Long" -> ed.putLong(k, rec.getLong("v"))
                    "Float" -> ed.putFloat(k, rec.getDouble("v").toFloat())
                    else -> ed.putString(k, rec.optString("v"))
                }
            }
            ed.apply()
        }
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit()
            .putString("kopiya_den", LocalDate.now().toString()).apply()
        Izmeneniya.otmetit()
        // The returned count comes from the JSON array, not from a query of the restored table.
        return koren.optJSONArray("operacii")?.length() ?: 0
    }

    /**
     * Returns null until a restore or otmetit has stored kopiya_den as an ISO date.
     */
    fun posledniaya(c: Context): LocalDate? =
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).getString("kopiya_den", null)?.let(LocalDate::parse)

    fun otmetit(c: Context) {
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit()
            .putString("kopiya_den", LocalDate.now().toString()).apply()
    }
}
