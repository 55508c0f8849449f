/*
 * Tests the DengiMost content-provider bridge used by neighbouring apps, along with the fallbacks
 * when those apps are missing. The helpers install fake packages with a chosen signature and the
 * same uid as the test, then call the provider through its transport with that package name as the
 * caller. The tests check that callers signed with a different key are refused and write nothing,
 * and that project data is accepted only once the caller's signature matches the app's own. They
 * also cover the path with no neighbours and the voice commands run for an accepted caller.
 */
package ru.valrevia.dengi

import android.content.AttributionSource
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MostTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

    /**
     * Sets both the old signatures field and SigningInfo, so the check sees the same key whichever
     * of the two it reads.
     */
    private fun podpisi(pi: PackageInfo, hex: String) {
        val s = Signature(hex)
        pi.signatures = arrayOf(s)
        pi.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(s)) }
    }

    /** «Установить» соседнее приложение с подписью [hex] (uid — как у вызывающего через Binder). */
    private fun ustanovit(paket: String, hex: String) {
        shadowOf(c.packageManager).installPackage(PackageInfo().apply {
            packageName = paket
            // Giving the package the test's own uid lets the bridge match the calling uid to this
            // package name.
            applicationInfo = ApplicationInfo().apply { packageName = paket; uid = Process.myUid() }
            podpisi(this, hex)
        })
    }

    /** Вызов моста так, как его делает сосед: через Transport, с его именем пакета. */
    private fun vyzov(ot: String, metod: String, arg: String? = null, extras: Bundle? = null): Bundle {
        val most = Robolectric.setupContentProvider(DengiMost::class.java, "ru.valrevia.dengi.most")
        // AttributionSource makes the provider see the call as coming from package ot, not from
        // the test itself.
        val kto = AttributionSource.Builder(Process.myUid()).setPackageName(ot).build()
        // Calling through iContentProvider goes the same way a call from another app would, rather
        // than calling the provider object directly.
        return most.iContentProvider.call(kto, "ru.valrevia.dengi.most", metod, arg, extras)!!
    }

    @Test fun chuzhayaPodpisOtkaz() {
        // «Дела» стоят, но подписаны не тем ключом.
        ustanovit("ru.valrevia.dela", "0102030405")
        // Both read methods refuse the call and return neither "tekst" nor "json".
        for (m in listOf("brifing", "platezhi")) {
            val b = vyzov("ru.valrevia.dela", m)
            assertFalse(m, b.getBoolean("razresheno"))
            assertNull(b.getString("tekst") ?: b.getString("json"))
        }
        val k = vyzov("ru.valrevia.dela", "komanda", "потратил 500 на продукты")
        assertFalse(k.getBoolean("razresheno"))
        // The refused command writes nothing to the database.
        assertEquals(0, Baza.poluchit(c).skolko())
    }

    @Test fun proektyTolkoOtBiznesaSNashejPodpisyu() {
        // This is the app's own signature, which the neighbour has to share before it is accepted.
        podpisi(shadowOf(c.packageManager).getInternalMutablePackageInfo(c.packageName), "0a0b0c")
        val json = """{"proekty":[{"uid":"p1","imya":"Такси"}],"pravila":[{"soderzhit":"ЛУКОЙЛ","znachenie":"p1"}]}"""
        val dannye = Bundle().apply { putString("json", json) }
        ustanovit("ru.valrevia.biznes", "0d0e0f")
        // With a different key the call is refused and project p1 is never created.
        assertFalse(vyzov("ru.valrevia.biznes", "proekty", extras = dannye).getBoolean("razresheno"))
        assertNull(Proekty.odin(c, "p1"))

        // Installing again under the same package name replaces the signature with the app's own.
        ustanovit("ru.valrevia.biznes", "0a0b0c")
        val b = vyzov("ru.valrevia.biznes", "proekty", extras = dannye)
        assertTrue(b.getBoolean("razresheno"))
        // "pravil" reports how many rules from the JSON were stored: one here.
        assertEquals(1, b.getInt("pravil"))
        assertEquals("Такси", Proekty.odin(c, "p1")!!.imya)
    }

    @Test fun bezSosedeyZapasnoyPut() {
        // Ни «Оазиса», ни «Дел».
        assertTrue(Pauza.postavit(c, LocalDate.now()).startsWith("Нужен «Оазис»"))
        assertNull(Pauza.status(c))
        assertFalse(GolosDel.skazat(c, "Проверка"))
    }

    /** То, что «komanda» выполняет для пропущенного вызывающего: записать, поправить, удалить. */
    @Test fun golosovayaKomandaPishetPravitUdalyaet() {
        val baza = Baza.poluchit(c)
        GolosKomanda.vypolnit(c, "кофе 250")
        assertEquals(25_000L, baza.poslednyayaZapis()!!.summa)
        // The correction changes the last record from 250 to 300 instead of adding a new one.
        GolosKomanda.vypolnit(c, "не 250, а 300")
        assertEquals(30_000L, baza.poslednyayaZapis()!!.summa)
        GolosKomanda.vypolnit(c, "удали последнюю")
        assertEquals(0, baza.skolko())
    }
}
