/*
 * Sets and clears a purchase pause by calling a content provider of another package through
 * ContentResolver.call, after checking that package's signing certificate. Every provider call
 * goes through vyzvat, which runs oazisEst first and turns a failed check or any exception into
 * null, so callers read null as "no answer". status decodes "razresheno" and "do" from the reply;
 * postavit sends an end-of-day millisecond limit, snyat sends 0. The "pauza_avto" flag lives only
 * in local preferences and is not sent anywhere.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.time.LocalDate

/** «Пауза покупок» в магазинах — ставится и снимается через провайдер «Оазиса». */
object Pauza {
    private const val OAZIS_PAKET = "ru.valrevia.oazis"

    const val KATEGORIYA = "Маркетплейсы"

    /** SHA-256 подписи «Оазиса». */
    const val OAZIS_PODPIS = "a31b23024a2a761e05da4fa21ebf700fd4db9255817093afe6fe3ad92629920c"

    private val ADRES: Uri = Uri.parse("content://ru.valrevia.oazis.most")

    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    fun avto(c: Context) = prefs(c).getBoolean("pauza_avto", false)
    fun zapisatAvto(c: Context, da: Boolean) = prefs(c).edit().putBoolean("pauza_avto", da).apply()

    /** Установлен ли подлинный «Оазис» (по подписи) и его провайдер. */
    fun oazisEst(c: Context): Boolean {
        // Any exception, including the package not being installed, makes the check false.
        try {
            val pm = c.packageManager
            // From API 28 signing certificates are read via signingInfo; older devices use the
            // deprecated signatures field.
            val info = if (Build.VERSION.SDK_INT >= 28) {
                pm.getPackageInfo(OAZIS_PAKET, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(OAZIS_PAKET, PackageManager.GET_SIGNATURES)
            }
            val podpisi = if (Build.VERSION.SDK_INT >= 28) {
                info.signingInfo?.apkContentsSigners?.toList() ?: emptyList()
            } else {
                @Suppress("DEPRECATION")
                info.signatures?.toList() ?: emptyList()
            }
            // Hashes each signer's certificate bytes with SHA-256 and compares the lowercase hex
            // with OAZIS_PODPIS; a single matching signer is enough.
            val zheleznaya = podpisi.any { sig ->
                java.security.MessageDigest.getInstance("SHA-256")
                    .digest(sig.toByteArray()).joinToString("") { "%02x".format(it) } == OAZIS_PODPIS
            }
            if (!zheleznaya) return false
            // имя не важно, если за ним сидит не провайдер «Оазиса».
            return pm.resolveContentProvider("ru.valrevia.oazis.most", 0)?.packageName == OAZIS_PAKET
        } catch (_: Exception) { return false }
    }

    private fun vyzvat(c: Context, metod: String, extras: Bundle? = null): Bundle? {
        if (!oazisEst(c)) return null
        return try {
            c.contentResolver.call(ADRES, metod, null, extras)
        } catch (_: Exception) { null }
    }

    /** Статус паузы от «Оазиса»: (razresheno, до какой даты) или null, если «Оазис» не ответил. */
    fun status(c: Context): Pair<Boolean, LocalDate?>? {
        val b = vyzvat(c, "pauza_status") ?: return null
        // A reply without "razresheno" counts as no answer instead of defaulting to false.
        if (!b.containsKey("razresheno")) return null
        val do_ = b.getLong("do", 0L)
        // A zero or past "do" becomes a null date, so only a still-future end is reported,
        // converted to a local date in the system zone.
        return b.getBoolean("razresheno") to
            (do_.takeIf { it > System.currentTimeMillis() }?.let {
                java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
            })
    }

    /** Включить до даты (включительно). Возвращает текст для показа. */
    fun postavit(c: Context, doDnya: LocalDate): String {
        // «до 9-го» — это до КОНЦА 9-го, полночь — уже 10-е.
        val do_ = doDnya.plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault())
            .toInstant().toEpochMilli()
        // For a doDnya of the 9th, the limit is midnight starting the 10th in the system zone, in
        // epoch milliseconds.
        val b = vyzvat(c, "pauza_magazinov", Bundle().apply { putLong("do", do_) })
        // A null reply (provider unreachable or check failed) and a reply with ok false lead to
        // different messages below.
        val ok = b?.getBoolean("ok") == true
        // The date shows the day unpadded and the month padded, so the 9th of March reads "9.03".
        val svodka = when {
            b == null -> "Нужен «Оазис» 1.8 или новее — он и ставит паузу на магазины."
            !ok -> "В «Оазисе» выключено «Пауза покупок по просьбе «Денег»» — включите её там в настройках."
            else -> "Ozon, Wildberries, Маркет и другие магазины — на паузе до " +
                "${doDnya.dayOfMonth}.${"%02d".format(doDnya.monthValue)}."
        }
        // Уведомление — только когда пауза действительно поставлена.
        if (ok) Uvedomleniya.prostoe(c, "⏸ Пауза покупок", svodka, 990_200)
        return svodka
    }

    fun snyat(c: Context): String {
        // Uses the same method as postavit with a limit of 0; a null reply or ok false is reported
        // as failure.
        val b = vyzvat(c, "pauza_magazinov", Bundle().apply { putLong("do", 0L) })
        val ok = b?.getBoolean("ok") == true
        return if (ok) "Пауза покупок снята."
        else "Не получилось — откройте «Оазис»."
    }
}
