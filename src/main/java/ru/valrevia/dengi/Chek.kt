package ru.valrevia.dengi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max

// Разбор сырой строки QR фискального чека (ключи s/t/fn/n) + поиск/распознавание кода на загруженной фотографии.
object Chek {

    // то, что удалось достать из чека
    data class Dannye(
        val den: LocalDate,
        val vremya: String,    // ЧЧ:ММ
        val summa: Long,       // сумма в копейках
        val vozvrat: Boolean,  // обычный чек / возврат — возврат, когда ключ n равен 2
    )

    fun razobrat(qr: String): Dannye? {
        /**
         * Keys are lowercased, values are not; pieces without "=" are dropped, and for a repeated
         * key the last value wins.
         */
        val pol = qr.trim().split("&").mapNotNull {
            val kv = it.split("=", limit = 2)
            if (kv.size == 2) kv[0].lowercase() to kv[1] else null
        }.toMap()
        val t = pol["t"] ?: return null
        val s = pol["s"] ?: return null
        pol["fn"] ?: return null            // признак «это фискальный чек», не путать с посторонним QR
        /**
         * Needs at least date, T and four time digits; seconds are ignored, hour and minute ranges
         * are not checked.
         */
        val din = Regex("""^(\d{8})T(\d{2})(\d{2})""").find(t) ?: return null  // t=YYYYMMDDTHHMM...
        /**
         * An impossible date such as 20240231 gives null instead of throwing.
         */
        val den = runCatching { LocalDate.parse(din.groupValues[1], DateTimeFormatter.BASIC_ISO_DATE) }
            .getOrNull() ?: return null
        /**
         * Comma is accepted as decimal point: "123,45" gives 12345.0 kopecks. Math.round absorbs
         * float error, e.g. 0.29*100 = 28.999… rounds to 29.
         */
        val summa = (s.replace(",", ".").toDoubleOrNull() ?: return null) * 100.0
        val vremya = "${din.groupValues[2]}:${din.groupValues[3]}"
        return Dannye(den, vremya, Math.round(summa), pol["n"] == "2")
    }

    // ищет QR-код на уже загруженном Bitmap: пробует распознать как есть и с тремя поворотами на 90°,
    // каждый раз двумя бинаризаторами
    fun naytiQr(bmp: Bitmap): String? {
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        )
        var b = bmp
        repeat(4) { i ->
            val w = b.width; val h = b.height
            val px = IntArray(w * h)
            b.getPixels(px, 0, w, 0, 0, w, h)
            val src = RGBLuminanceSource(w, h, px)
            for (binar in listOf(HybridBinarizer(src), GlobalHistogramBinarizer(src))) {
                try {
                    return MultiFormatReader().decode(BinaryBitmap(binar), hints).text
                } catch (_: Throwable) {
                    // пробуем следующий бинаризатор
                }
            }
            if (i < 3) {
                // Rotations accumulate (90, 180, 270), and width and height swap, so w and h are
                // re-read each pass.
                b = Bitmap.createBitmap(b, 0, 0, w, h, Matrix().apply { postRotate(90f) }, true)
            }
        }
        return null
    }

    // загрузка с уменьшением (чтобы большой снимок не съел память)
    fun zagruzit(c: Context, uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var scale = 1
        // Halves until the long side fits 1600: 5000x4000 gives scale 4 (1250 px). Failed bounds
        // leave -1, so scale stays 1.
        while (max(opts.outWidth, opts.outHeight) / scale > 1600) scale *= 2
        // The first stream was consumed reading bounds, so it is reopened.
        return c.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = scale })
        }
    }
}
