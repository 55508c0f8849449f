/*
 * Checks app updates in two steps that share one map of expected hashes. spisok downloads the
 * version list and its detached signature, checks the signature with the embedded EC public key,
 * then records each listed file's SHA-256. proverit must run afterwards on a downloaded APK: it
 * rejects files missing from that map, files whose hash differs, and files not signed by the same
 * certificates as the installed package. Every rejection deletes the APK and throws
 * SecurityException.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object ZashchitaObnovleniy {
    // Открытый ключ проверки списка версий.
    private const val KLYUCH = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEWxrKnyK7Tbs/MlNkTkv+pprIit8KC5gRa9GjKzlzUvbUjWK8nmW0ovvSr7d64PrQcKM55uBBX9/wAfiIra+OUA=="

    /**
     * Maps a file name from the list to its lowercase hex SHA-256. Entries are never cleared, so a
     * later list only adds or overwrites names.
     */
    private val sha = ConcurrentHashMap<String, String>()

    // Скачать адрес в память (без кэша).
    private fun skachat(adres: String): ByteArray {
        // The timestamp parameter, joined with & when the address already has a query, plus
        // useCaches = false, makes each call fetch fresh bytes.
        val svyaz = URL(adres + (if (adres.contains('?')) "&" else "?") + "t=" + System.currentTimeMillis())
            .openConnection() as HttpURLConnection
        svyaz.connectTimeout = 15000
        svyaz.readTimeout = 15000
        svyaz.useCaches = false
        return svyaz.inputStream.use { it.readBytes() }
    }

    // Скачать и проверить подписанный список версий. Заполняет хэши.
    // Возвращает текст списка. Бросает исключение, если подпись не сошлась —
    // значит с сервера пытались протолкнуть подделку.
    fun spisok(baza: String): String {
        val tekst = skachat(baza + "istoriya-versiy.json")
        val podpis = skachat(baza + "istoriya-versiy.json.sig")
            .toString(Charsets.UTF_8).trim()               // base64(DER)

        // Any failure, such as bad base64 or a bad key, counts as false, so the single
        // SecurityException below covers it.
        val verno = try {
            val klyuch = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(KLYUCH, Base64.DEFAULT)))
            val proverka = Signature.getInstance("SHA256withECDSA")
            proverka.initVerify(klyuch)
            proverka.update(tekst)
            proverka.verify(Base64.decode(podpis, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
        if (!verno) {
            throw SecurityException("список версий не прошёл проверку подписи — обновление отклонено (защита от подмены)")
        }

        val versii = JSONObject(tekst.toString(Charsets.UTF_8)).getJSONArray("versii")
        for (i in 0 until versii.length()) {
            val v = versii.getJSONObject(i)
            // Entries with a missing or blank sha256 are skipped. A repeated fayl keeps the last
            // hash.
            val h = v.optString("sha256").takeIf { it.isNotBlank() } ?: continue
            // Lowercasing matches the lowercase hex built in proverit.
            sha[v.getString("fayl")] = h.lowercase()
        }
        return tekst.toString(Charsets.UTF_8)
    }

    // Проверить скачанный апк: хэш должен совпасть с подписанным списком, и
    // подпись самого апка — тем же ключом, что у уже установленного ядра
    // (обновлять нельзя ключом со стороны).
    fun proverit(c: Context, fayl: String, apk: File) {
        // No entry means spisok was not called first, or the list gave no hash for this name.
        val ozhido = sha[fayl] ?: run { apk.delete(); throw SecurityException("версии нет в подписанном списке — обновление отклонено") }
        val dig = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { vh ->
            val bufer = ByteArray(64 * 1024)
            while (true) { val n = vh.read(bufer); if (n < 0) break; dig.update(bufer, 0, n) }
        }
        // %02x turns byte -1 into "ff", so the text has 64 lowercase characters.
        val fakt = dig.digest().joinToString("") { "%02x".format(it) }
        if (fakt != ozhido) {
            apk.delete(); throw SecurityException("скачанный файл не совпал с подписанным списком — обновление отклонено")
        }
        if (!totZheKlyuch(c, apk)) {
            apk.delete(); throw SecurityException("новая версия подписана чужим ключом — обновление отклонено")
        }
    }

    private fun totZheKlyuch(c: Context, apk: File): Boolean {
        val pm = c.packageManager
        // Builds a set of SHA-256 fingerprints, one per certificate, or null when the array is
        // null.
        fun otpechatki(su: Array<android.content.pm.Signature>?) =
            su?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) } }?.toSet()

        // Подпись уже установленного ядра (через getPackageInfo).
        val stare = if (Build.VERSION.SDK_INT >= 28) {
            // From API 28 on, apkContentsSigners gives the current signers.
            val inf = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            otpechatki(inf.signingInfo?.apkContentsSigners)
        } else {
            @Suppress("DEPRECATION")
            val inf = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION") otpechatki(inf.signatures)
        }
        // Подпись скачанного файла.
        val novoe = if (Build.VERSION.SDK_INT >= 28) {
            otpechatki(pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo?.apkContentsSigners)
        } else {
            @Suppress("DEPRECATION") otpechatki(pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)?.signatures)
        }
        // The two sets must be equal. A null installed set gives false, and so does an unreadable
        // archive.
        return stare != null && stare == novoe
    }
}
