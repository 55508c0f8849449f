/*
 * Keeps a list of counterparties in the app's SQLite database, each with a comma-separated keyword
 * string used to recognise incoming payments, plus report files attached to each counterparty.
 * Reading through vse seeds the built-in list once, loads rows sorted by name and normalises
 * keywords. Every write calls Izmeneniya.otmetit afterwards. Matching folds case and ё to е on
 * both the keywords and the description. Attaching copies the picked content into
 * dokumenty/otchety/<uid> under filesDir and records its path; deleting removes both the file and
 * the row.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.Locale

/**
 * Справочник контрагентов: от кого пришли деньги. Каждый контрагент умеет
 * «узнавать» свои приходы по словам в описании операции. По каждому контрагенту
 * хранятся прикреплённые отчёты одним списком.
 */
object Kontragenty {

    /** Готовые контрагенты, которые появляются при первом открытии. */
    val GOTOVYE = listOf(
        "Островок" to "островок, ostrovok, emerging travel",
        "Броневик" to "броневик, bronevik",
        "Avito" to "авито, avito",
        "Суточно.ру" to "суточно, sutochno",
        "Яндекс Путешествия" to "яндекс путешеств, yandex travel, yandex.travel",
        "Циан" to "циан, cian",
        "Домклик" to "домклик, domclick",
        "101 Hotels" to "101hotels, 101 hotels",
        "RealtyCalendar" to "реалти, realtycalendar",
    )

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    fun vse(c: Context): List<Kontragent> {
        val prefs = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)
        // Готовые площадки добавляются при первом открытии.
        if (!prefs.getBoolean("kontragenty_gotovye", false)) {
            GOTOVYE.forEach { (imya, slova) -> dobavit(c, imya, slova) }
            // The flag is written only after all built-in entries are inserted, so later calls
            // skip seeding.
            prefs.edit().putBoolean("kontragenty_gotovye", true).apply()
        }
        db(c).rawQuery("SELECT uid, imya, slova FROM kontragenty ORDER BY imya", null).use { k ->
            val list = mutableListOf<Kontragent>()
            while (k.moveToNext()) {
                list += Kontragent(
                    uid = k.getString(0),
                    imya = k.getString(1),
                    slova = razobrat(k.getString(2)),
                )
            }
            return list
        }
    }

    /**
     * Example: "Авито,  ё ,a, Ёлка" gives ["авито", "елка"]; "ё" becomes "е" and, like "a", is
     * dropped for being shorter than two characters.
     */
    fun razobrat(s: String): List<String> =
        s.split(',').map { it.trim().lowercase().replace('ё', 'е') }.filter { it.length >= 2 }

    fun dobavit(c: Context, imya: String, slova: String): String {
        val uid = Baza.novyyUid()
        db(c).insert("kontragenty", null, ContentValues().apply {
            put("uid", uid)
            put("imya", imya.trim())
            put("slova", slova)
            put("sozdan", System.currentTimeMillis())
        })
        Izmeneniya.otmetit()
        return uid
    }

    fun zapisat(c: Context, k: Kontragent) {
        db(c).execSQL(
            "UPDATE kontragenty SET imya = ?, slova = ? WHERE uid = ?",
            arrayOf<Any>(k.imya, k.slova.joinToString(", "), k.uid),
        )
        Izmeneniya.otmetit()
    }

    fun udalit(c: Context, uid: String) {
        db(c).delete("kontragenty", "uid = ?", arrayOf(uid))
        Izmeneniya.otmetit()
    }

    // --- Узнавание приходов ---

    /** К какому контрагенту относится приход по описанию, или null. */
    fun uznat(opisanie: String, vse: List<Kontragent>): Kontragent? {
        // Plain substring search, so "ostrovok" matches inside "OSTROVOK.RU*12345". The first
        // counterparty in list order wins; with vse's order, overlapping keywords resolve to the
        // alphabetically first name.
        val pole = opisanie.lowercase().replace('ё', 'е')
        return vse.firstOrNull { k -> k.slova.any { slovo -> slovo in pole } }
    }

    /** Поступления ИП за период. */
    fun postupleniya(c: Context, ot: LocalDate, doVkl: LocalDate): List<Operaciya> {
        val ops = Baza.poluchit(c).zaDni(ot, doVkl)
        // Keeps only operations in the IP view, then only the income ones.
        return Itogi.otobrat(ops, Itogi.Vzglyad.IP).filter { it.dohod }
    }

    // --- Отчёты контрагентов ---

    fun otchety(c: Context, uid: String): List<OtchetKontragenta> =
        db(c).rawQuery(
            "SELECT id, kontragent, imya, fayl, sozdano FROM otchety_kontragentov " +
                "WHERE kontragent = ? ORDER BY sozdano DESC",
            arrayOf(uid),
        ).use { k ->
            val list = mutableListOf<OtchetKontragenta>()
            while (k.moveToNext()) {
                list += OtchetKontragenta(
                    id = k.getLong(0),
                    kontragent = k.getString(1),
                    imya = k.getString(2),
                    fayl = k.getString(3),
                    sozdano = k.getLong(4),
                )
            }
            list
        }

    /** Копирует выбранный файл в приватное хранилище контрагента и заносит в список. */
    fun prikrepit(c: Context, uid: String, uri: Uri): String {
        // Falls back to a timestamped name when the provider returns no cursor or an empty one.
        val imya = c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { k -> if (k.moveToFirst()) k.getString(0) else null }
            ?: "otchet-${System.currentTimeMillis()}"
        val dir = File(c.filesDir, "dokumenty/otchety/$uid").apply { mkdirs() }
        // Slashes become underscores so the file stays inside dir. A name already taken gets a
        // timestamp in front, so no earlier report's file is overwritten; the row keeps the
        // unaltered name.
        val file = File(dir, imya.replace(Regex("[/\\\\]"), "_"))
            .let { if (it.exists()) File(dir, "${System.currentTimeMillis()}-${it.name}") else it }
        // A null stream throws here, before any row is inserted.
        c.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        db(c).insert("otchety_kontragentov", null, ContentValues().apply {
            put("kontragent", uid)
            put("imya", imya)
            put("fayl", file.absolutePath)
            put("sozdano", System.currentTimeMillis())
        })
        Izmeneniya.otmetit()
        return imya
    }

    /** Открывает отчёт сторонней программой. */
    fun otkryt(c: Context, o: OtchetKontragenta) {
        val file = File(o.fayl)
        // The URI and the read-permission flag let another app read a file in private storage.
        // NEW_TASK allows starting from a non-Activity context.
        val uri = FileProvider.getUriForFile(c, Prilozhenie.fayly(c), file)
        try {
            // Any failure to start, such as no app handling the type, ends in the toast rather
            // than a crash.
            c.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, c.contentResolver.getType(uri) ?: "*/*")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (e: Exception) {
            Toast.makeText(c, "Нет программы, чтобы открыть этот файл", Toast.LENGTH_LONG).show()
        }
    }

    fun udalitOtchet(c: Context, o: OtchetKontragenta) {
        // The row is deleted even if the file could not be removed.
        File(o.fayl).delete()
        db(c).delete("otchety_kontragentov", "id = ?", arrayOf(o.id.toString()))
        Izmeneniya.otmetit()
    }
}
