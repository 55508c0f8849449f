/*
 * Feeds receipt QR codes to the Today screen as picked gallery images, then checks the resulting
 * draft, toast and saved operation. It also links stored receipts to an expense from both the mail
 * section and the expense dialog. QR images are drawn with ZXing into a PNG in the cache and
 * handed back through a faked activity result. Parsing runs in the background, so a local zhdat
 * polls for a text or a toast while pushing Compose snapshot changes and running the main looper.
 */
package ru.valrevia.dengi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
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

    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt() }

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
    // Ждёт фоновый разбор; запись состояния из Handler.post отдаётся Compose явно, как в тестовом правиле.
    private fun zhdat(t: String? = null): String? {
        repeat(400) {
            if (t == null) ShadowToast.getTextOfLatestToast()?.let { return it } else if (Okna.est(t)) return t
            // sendApplyNotifications makes state written outside composition visible to Compose,
            // and idleFor advances the looper clock so delayed posts run.
            Thread.sleep(25); Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        error("не дождался «$t»: ${Okna.teksty()}")
    }
    /**
     * Today's date with no separators plus T1230, the time field of the QR; the draft is expected
     * to show 12:30.
     */
    private val t = seg.format(DateTimeFormatter.BASIC_ISO_DATE) + "T1230"

    @Test
    fun foto_cheka_v_chernovik_s_preduprezhdeniem_o_dublyah() {
        // A bank expense of 1234.50 ₽ on the same day, equal to s=1234.50 in the QR, so the
        // duplicate warning should appear.
        baza.dobavit(Operaciya(summa = 123_450, dohod = false, kategoriya = "Продукты", opisanie = "Магнит", den = seg))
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
        // With n=2 the draft is expected to read as a return; no duplicate toast follows, even
        // though the sum matches the 500 ₽ expense.
        vybratFoto(a, "t=$t&s=500&fn=1&n=2")
        zhdat("Возврат по чеку")
        assertNull(ShadowToast.getTextOfLatestToast())

        // Cleared so that zhdat() with no argument waits for the next toast, not the earlier one.
        ShadowToast.reset()
        // The receipt fields sit in a link's query rather than being the whole code, and the
        // screen is expected to reject it.
        vybratFoto(a, "https://example.ru/?t=$t&s=500")
        assertEquals("Это не QR кассового чека", zhdat())
    }

    /**
     * Writes straight into the cheki table with source 'pochta' and time 12:30, bypassing the
     * app's own code; values go in as bound arguments.
     */
    private fun chekVBaze(summa: Long, magazin: String) =
        baza.writableDatabase.execSQL("INSERT INTO cheki (den, vremya, summa, istochnik, magazin, sozdano) " +
            "VALUES (?, '12:30', ?, 'pochta', ?, 0)", arrayOf(seg.toString(), summa, magazin))

    @Test
    fun chek_k_trate_privyazat_otkrepit_i_iz_zagruzhennyh() {
        chekVBaze(90_000, "Ozon")        // сумма далека от траты — в подбор не идёт
        chekVBaze(25_000, "Пятёрочка")
        baza.dobavit(Operaciya(summa = 25_000, dohod = false, kategoriya = "Продукты", opisanie = "PYATEROCHKA", den = seg))
        // An income with the same sum as the receipt, used to check that incomes are not offered
        // for linking.
        baza.dobavit(Operaciya(summa = 25_000, dohod = true, kategoriya = "Прочие доходы", opisanie = "Кэшбэк", den = seg))
        val uid = baza.zaDni(seg, seg).single { !it.dohod }.uid

        // чек без траты из раздела почты; к доходу не предлагается
        Okna.pokazat { RazdelPochty() }
        Okna.nazhat("Показать")
        zhdat("Привязать к трате")
        Okna.nazhat("Привязать к трате")
        est("К какой трате?")
        assertTrue(Okna.teksty().none { "Кэшбэк ·" in it })
        // Picks the expense by its description, which differs from the receipt's shop name.
        Okna.nazhat("PYATEROCHKA")
        assertEquals("Пятёрочка", Cheki.vse(c, uid).single().magazin)

        // в окне траты: чек виден, открепляется и снова берётся «из загруженных»
        ekran()
        Okna.nazhat("PYATEROCHKA")
        est("📧 Пятёрочка · ${Summa.tekst(25_000)}")
        Okna.nazhat("Распознано")
        est("Чек · Пятёрочка")
        Okna.nazhat("Открепить")
        Okna.nazhat("Да, открепить")
        assertTrue(Cheki.vse(c, uid).isEmpty())
        Okna.nazhat("＋ из загруженных")
        est("Какой чек?")
        // Okna reads every open window, so the mail section from the earlier screen is still
        // counted; a single Ozon line means the picker did not offer it.
        assertEquals(1, Okna.teksty().count { "Ozon ·" in it })   // только строка раздела почты, не в подборе
        Okna.nazhat("Пятёрочка ·")
        assertEquals("Пятёрочка", Cheki.vse(c, uid).single().magazin)
    }
}
