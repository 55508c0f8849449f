package ru.valrevia.dengi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Чек на вкладке «Сегодня»: QR с картинки в черновик, предупреждение о задвоении; чек к трате.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ChekTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val baza get() = Baza.poluchit(c)
    private val seg = LocalDate.now()

    @After fun zakryt() = Baza.zabyt()

    private fun est(t: String) = assertTrue("нет «$t» среди ${Okna.teksty()}", Okna.est(t))

    /** «🖼 Выбрать фото чека» на экране «Сегодня» и картинка с QR из галереи. */
    private fun vybratFoto(a: Activity, qr: String) {
        val m = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val f = File(c.cacheDir, "qr.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Okna.nazhat("🖼 Выбрать фото чека")
        val zapros = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, zapros.intent.action)
        shadowOf(a).callOnActivityResult(zapros.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }
    private fun ekran() = Okna.pokazat { EkranSegodnya(Izmeneniya.nomer) }
    // Ожидание с ходом часов главного потока: кадры Compose под Robolectric идут по его часам.
    private fun zhdat(t: String) {
        repeat(400) { if (Okna.est(t)) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        error("не дождался «$t»: ${Okna.teksty()}")
    }
    private fun toast(): String? {
        repeat(400) { ShadowToast.getTextOfLatestToast()?.let { return it }; Thread.sleep(25); Okna.idle() }
        return null
    }
    private val t = seg.format(DateTimeFormatter.BASIC_ISO_DATE) + "T1230"

    @Test
    fun foto_cheka_v_chernovik_s_preduprezhdeniem_o_dublyah() {
        baza.dobavit(Operaciya(summa = 123_450, dohod = false, kategoriya = "Продукты", opisanie = "Магнит", den = seg,
            istochnik = "push", bank = "Т-Банк"))
        vybratFoto(ekran(), "t=$t&s=1234.50&fn=9280440300000001&i=7&fp=1&n=1")
        zhdat("Покупка по чеку 12:30")
        assertEquals("Похоже, эта покупка уже есть (из банка) — проверьте, чтобы не задвоить", ShadowToast.getTextOfLatestToast())
        Okna.nazhat("Записать")
        val op = baza.zaDni(seg, seg).single { it.istochnik == "chek" }
        assertEquals(listOf(123_450L, false, "Прочее", "Покупка по чеку 12:30"),
            listOf(op.summa, op.dohod, op.kategoriya, op.opisanie))
    }

    @Test
    fun vozvrat_ne_dubl_rashoda_i_chuzhoy_qr() {
        // возврат на ту же сумму — доход, с расходом не путается
        baza.dobavit(Operaciya(summa = 50_000, dohod = false, kategoriya = "Одежда", opisanie = "Zara", den = seg))
        val a = ekran()
        vybratFoto(a, "t=$t&s=500&fn=1&n=2")
        Okna.dozhdatsya("Возврат по чеку")
        assertNull(ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        vybratFoto(a, "https://example.ru/?t=$t&s=500")
        assertEquals("Это не QR кассового чека", toast())
    }

    private fun chekVBaze(summa: Long, magazin: String) =
        baza.writableDatabase.execSQL("INSERT INTO cheki (den, vremya, summa, istochnik, magazin, sozdano) " +
            "VALUES (?, '12:30', ?, 'pochta', ?, 0)", arrayOf(seg.toString(), summa, magazin))

    @Test
    fun chek_iz_zagruzhennyh_k_trate_i_otkrepit() {
        chekVBaze(25_000, "Пятёрочка")
        chekVBaze(90_000, "Ozon")        // сумма далека от траты — в подбор не идёт
        baza.dobavit(Operaciya(summa = 25_000, dohod = false, kategoriya = "Продукты", opisanie = "PYATEROCHKA", den = seg))
        val uid = baza.zaDni(seg, seg).single().uid
        Okna.pokazat { EkranSegodnya(Izmeneniya.nomer) }
        Okna.nazhat("PYATEROCHKA")
        Okna.nazhat("＋ из загруженных")
        est("Какой чек?")
        assertTrue(Okna.teksty().none { "Ozon" in it })
        Okna.nazhat("Пятёрочка")
        assertEquals("Пятёрочка", Cheki.vse(c, uid).single().magazin)
        est("📧 Пятёрочка · ${Summa.tekst(25_000)}")

        Okna.nazhat("Распознано")
        est("Чек · Пятёрочка")
        Okna.nazhat("Открепить")
        Okna.nazhat("Да, открепить")
        assertTrue(Cheki.vse(c, uid).isEmpty())
        assertEquals(2, Cheki.vse(c, bezPary = true).size)
    }

    @Test
    fun chek_bez_traty_privyazat_k_trate() {
        chekVBaze(99_000, "Ozon")
        baza.dobavit(Operaciya(summa = 99_000, dohod = true, kategoriya = "Зарплата", opisanie = "Доход", den = seg))
        baza.dobavit(Operaciya(summa = 99_500, dohod = false, kategoriya = "Покупки", opisanie = "OZON", den = seg.minusDays(3)))
        Okna.pokazat { RazdelPochty() }
        Okna.nazhat("Показать")
        zhdat("Привязать к трате")
        Okna.nazhat("Привязать к трате")
        est("К какой трате?")
        assertTrue(Okna.teksty().none { "Доход ·" in it })   // доход к чеку не предлагается
        Okna.nazhat("OZON")
        val uid = baza.zaDni(seg.minusDays(3), seg.minusDays(3)).single().uid
        assertEquals(uid, Cheki.vse(c).single().opUid)
    }
}
