/*
 * Shares this app's data with a few other packages through a ContentProvider: call() dispatches on
 * the method name, and openFile() hands out a read-only copy of the database. Each branch runs its
 * own access check first. Project import needs the biznes package. Settings, export data and the
 * database snapshot need the transfer check. Briefing and payments need a signing digest that
 * matches DELA_PODPIS, plus the "most_dela" switch in the "dengi" preferences. A refusal from
 * call() comes back as a Bundle with razresheno set to false, while openFile throws
 * SecurityException.
 */
package ru.valrevia.dengi

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class DengiMost : ContentProvider() {
    companion object {
        // SHA-256 подписи «Дел»: с ней сверяем подпись вызывающего пакета.
        const val DELA_PODPIS = "b4ac7929e81095375101254d4c2dbaff2f990592f2044419337508fdb365174b"

        // Переключатель моста; по умолчанию включён.
        fun razresheno(c: Context): Boolean =
            c.getSharedPreferences("dengi", Context.MODE_PRIVATE).getBoolean("most_dela", true)
        /**
         * Writes the same key that razresheno reads. apply() updates the in-memory preferences at
         * once and writes to disk in the background, so the next razresheno call already sees the
         * new value.
         */
        fun zapisat(c: Context, da: Boolean) {
            c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit().putBoolean("most_dela", da).apply()
        }
    }

    /**
     * No setup is done here; every method fetches context when it runs.
     */
    override fun onCreate(): Boolean = true

    // Вызывает ли нас «Дела» или «Попути», подписанные подписью «Дел».
    private fun podpisZvonyashchego(): Boolean {
        val c = context ?: return false
        val pm = c.packageManager
        val pkg = callingPackage ?: return false
        // Only these two package names ever reach the signature lookup.
        if (pkg != "ru.valrevia.dela" && pkg != "ru.valrevia.poputi") return false
        return try {
            @Suppress("DEPRECATION")
            val info = if (Build.VERSION.SDK_INT >= 28)
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            else pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
            val podpisi = if (Build.VERSION.SDK_INT >= 28)
                // Missing signing data becomes an empty list, so any() below returns false.
                info.signingInfo?.apkContentsSigners?.toList() ?: emptyList()
            else @Suppress("DEPRECATION") info.signatures?.toList() ?: emptyList()
            podpisi.any {
                // Each signer's encoded bytes are hashed. The 32-byte digest turns into 64
                // lowercase hex characters, which must equal DELA_PODPIS exactly; one matching
                // signer is enough. Any exception, such as an unknown package, counts as no match.
                val h = MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                h.joinToString("") { b -> "%02x".format(b) } == DELA_PODPIS
            }
        } catch (e: Exception) { false }
    }

    // Перенос разрешён «Бизнесу» с нашей подписью и «Попутям» с подписью «Дел».
    // Проверяем не только имя пакета, но и подпись.
    private fun zvonitBiznes(): Boolean {
        val c = context ?: return false
        // Both the package name and Prilozhenie.nashaPodpis for that package must pass.
        return callingPackage == "ru.valrevia.biznes" && Prilozhenie.nashaPodpis(c, "ru.valrevia.biznes")
    }
    /**
     * Transfer access does not consult the razresheno switch.
     */
    private fun etoPerenos(): Boolean =
        zvonitBiznes() || (callingPackage == "ru.valrevia.poputi" && podpisZvonyashchego())

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val c = context ?: return null
        // «Бизнес» присылает сюда свои проекты; принимаем только от него.
        if (method == "proekty") {
            if (!zvonitBiznes()) return Bundle().apply { putBoolean("razresheno", false) }
            return try {
                // A missing json extra becomes "{}". The accepted count goes back as pravil, and
                // any Throwable is reported as pravil -1 with razresheno still true, so the caller
                // can tell a failed import from a refusal.
                val json = extras?.getString("json") ?: "{}"
                val n = Peredacha.prinyatProekty(c, json)
                Bundle().apply { putBoolean("razresheno", true); putInt("pravil", n) }
            } catch (t: Throwable) {
                Bundle().apply { putBoolean("razresheno", true); putInt("pravil", -1) }
            }
        }
        // Команду разбирает GolosKomanda; ему передаём и имя вызывающего пакета.
        if (method == "komanda") {
            // Returns GolosKomanda's Bundle as is, with no check from this class.
            return GolosKomanda.dlyaMosta(c, callingPackage, arg)
        }
        if (method == "tbiznes") {
            if (!etoPerenos()) return Bundle().apply { putBoolean("razresheno", false) }
            // razresheno is added to the Bundle that TBiznes.vyvezti builds.
            return TBiznes.vyvezti(c).apply { putBoolean("razresheno", true) }
        }
        // Все настройки «Денег» с их типами — для переноса.
        if (method == "nastroyki") {
            if (!etoPerenos()) return Bundle().apply { putBoolean("razresheno", false) }
            val json = JSONObject()
            // Each value is tagged with its type: b, i, l, f, s or m. For example, most_dela=true
            // becomes {"most_dela":{"t":"b","v":true}}. Floats are widened to Double, sets become
            // string arrays, and other types are skipped.
            for ((k, v) in c.getSharedPreferences("dengi", Context.MODE_PRIVATE).all) {
                when (v) {
                    is Boolean -> json.put(k, JSONObject().put("t", "b").put("v", v))
                    is Int -> json.put(k, JSONObject().put("t", "i").put("v", v))
                    is Long -> json.put(k, JSONObject().put("t", "l").put("v", v))
                    is Float -> json.put(k, JSONObject().put("t", "f").put("v", v.toDouble()))
                    is String -> json.put(k, JSONObject().put("t", "s").put("v", v))
                    is Set<*> -> json.put(k, JSONObject().put("t", "m")
                        .put("v", JSONArray(v.map { "$it" })))
                }
            }
            return Bundle().apply {
                putBoolean("razresheno", true)
                putString("json", json.toString())
            }
        }
        // Any remaining method needs both a matching signer and the switch on. An unknown method
        // returns null.
        if (!podpisZvonyashchego() || !razresheno(c)) return Bundle().apply { putBoolean("razresheno", false) }
        return when (method) {
            // Текст сводки без приветствия.
            "brifing" -> Bundle().apply {
                putBoolean("razresheno", true)
                // removePrefix strips the greeting only when the text starts with exactly that
                // string; otherwise the text is unchanged.
                putString("tekst", Brifing.tekst(c).removePrefix("Доброе утро. "))
            }
            // Платежи в виде JSON.
            "platezhi" -> Bundle().apply {
                putBoolean("razresheno", true)
                putString("json", Brifing.platezhi(c).toString())
            }
            else -> null
        }
    }

    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor? {
        val c = context ?: return null
        // Only a final path segment of "snimok" is served, and whatever mode is requested, the
        // file opens read-only.
        if (u.lastPathSegment != "snimok" || !etoPerenos())
            throw SecurityException("нет доступа")
        // Снимок базы через VACUUM INTO: так в него попадает и то, что ещё лежит в WAL.
        val f = File(c.cacheDir, "snimok.db")
        // VACUUM INTO fails when its target file already holds data, so the old snapshot is
        // removed first.
        f.delete()
        val db = Baza.poluchit(c).writableDatabase
        try {
            db.execSQL("VACUUM INTO ?", arrayOf(f.absolutePath))
        } catch (e: Exception) {
            // SQLite до 3.27 не знает VACUUM INTO. Сбрасываем WAL
            // сами и копируем файл.
            db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            c.getDatabasePath("dengi.db").copyTo(f, overwrite = true)
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The table-style operations are no-ops: they return null or 0.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?,
                       a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?): Int = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int = 0
}
