package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * Общие сведения о сборках: «Деньги», «Бизнес» и «По пути» различаются
 * по имени пакета.
 */
object Prilozhenie {
    const val BIZNES = "ru.valrevia.biznes"
    const val DENGI = "ru.valrevia.dengi"
    const val POPUTI = "ru.valrevia.poputi"

    // это сборка «По пути»
    fun vnutri(c: Context): Boolean = c.packageName == POPUTI

    fun etoBiznes(c: Context): Boolean = c.packageName == BIZNES

    fun glavnyy(c: Context): Intent =  // экран запуска своей сборки
        c.packageManager.getLaunchIntentForPackage(c.packageName)
            ?: Intent(c, GlavnayaActivity::class.java)

    /**
     * For example "ru.valrevia.dengi.fayly", but "ru.valrevia.poputi.dengifayly" in the «По
     * пути» build.
     */
    fun fayly(c: Context): String = c.packageName +
        if (vnutri(c)) ".dengifayly" else ".fayly"

    fun imya(c: Context): String = when {
        vnutri(c) -> "По пути"
        etoBiznes(c) -> "Бизнес"
        else -> "Деньги"
    }

    // имя в родительном падеже, в кавычках
    fun imyaR(c: Context): String = when {
        vnutri(c) -> "«По пути»"
        etoBiznes(c) -> "«Бизнеса»"
        else -> "«Денег»"
    }

    // стоит ли на телефоне приложение с бизнесом (по имени пакета)
    fun biznesEst(c: Context): Boolean = try {
        // Throws when the package is missing or not visible to this app; both count as not
        // installed.
        c.packageManager.getPackageInfo("ru.valrevia.biznes", 0); true
    } catch (e: Exception) { false }

    // стоит ли на телефоне приложение «Деньги» (по имени пакета)
    fun dengiEst(c: Context): Boolean = try {
        c.packageManager.getPackageInfo("ru.valrevia.dengi", 0); true
    } catch (e: Exception) { false }

    // я показываюсь в бизнесовых местах — в самом бизнесе, в «По пути»
    // либо когда бизнеса на телефоне нет
    fun vedetBiznes(c: Context): Boolean =
        etoBiznes(c) || vnutri(c) || !biznesEst(c)

    fun otkryt(c: Context, paket: String): Boolean {
        // Returns false when the package is absent or has no launcher activity. NEW_TASK lets a
        // non-activity context start it.
        val i = c.packageManager.getLaunchIntentForPackage(paket) ?: return false
        c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    // отпечатки подписей пакета (SHA-256, в шестнадцатеричном виде)
    private fun otpechatki(c: Context, paket: String): Set<String> {
        val pm = c.packageManager
        val podpisi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P on, only the signers of the current APK contents are compared, not
            // older rotated certificates.
            pm.getPackageInfo(paket, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.toList() ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(paket, PackageManager.GET_SIGNATURES)
                .signatures?.toList() ?: emptyList()
        }
        // A fresh digest is made for each signer; each fingerprint is 64 lowercase hex characters.
        return podpisi.map { s ->
            MessageDigest.getInstance("SHA-256")
                .digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    // тот же ли владелец у меня и у указанного приложения
    fun nashaPodpis(c: Context, paket: String): Boolean = try {
        val moi = otpechatki(c, c.packageName)
        // True only when the two packages share at least one SHA-256 signer fingerprint; any
        // lookup error, such as an absent package, gives false.
        moi.isNotEmpty() && otpechatki(c, paket).any { it in moi }
    } catch (e: Exception) { false }

    // операция относится к бизнесу: проект или кошелёк ИП
    fun biznesovaya(o: Operaciya) = o.koshelek == "ip" || o.proekt.isNotEmpty()
}
