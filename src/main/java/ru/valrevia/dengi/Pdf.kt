/*
 * Pulls text out of a PDF given as a byte array, using pdfbox-android: either as one string or as
 * words with page and position. Both functions set up the pdfbox resource loader on first use,
 * guarded by a shared volatile flag. Each loads the document inside use, so it is closed
 * afterwards, and runs a text stripper that sorts by position. Any Throwable, from loading or
 * parsing, turns into null. slova subclasses the stripper and overrides writeString, which splits
 * each text run into words and appends them to a list that is returned once getText finishes.
 */
package ru.valrevia.dengi

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

// Разбор PDF через pdfbox-android.
//
// PDFTextStripper.setSortByPosition(true) упорядочивает текст по положению на странице.
object Pdf {

    @Volatile
    private var gotov = false

    /** Весь текст. null — файл повреждён или не PDF. */
    fun tekst(c: Context, b: ByteArray): String? = try {
        // The flag is shared with slova, so whichever function runs first does the loader setup
        // for both.
        if (!gotov) {
            PDFBoxResourceLoader.init(c.applicationContext)
            gotov = true
        }
        PDDocument.load(b).use { doc ->
            PDFTextStripper().apply { sortByPosition = true }.getText(doc)
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Все слова документа — с номером страницы и координатами левого края.
     * Слово обрывается на пробеле или на зазоре шире полутора пробелов.
     * null — файл повреждён или не PDF.
     */
    fun slova(c: Context, b: ByteArray): List<Vypiski.Slovo>? = try {
        if (!gotov) {
            PDFBoxResourceLoader.init(c.applicationContext)
            gotov = true
        }
        PDDocument.load(b).use { doc ->
            val itog = ArrayList<Vypiski.Slovo>()
            object : PDFTextStripper() {
                override fun writeString(text: String, tp: MutableList<TextPosition>) {
                    // n is the index in tp where the open word starts, and -1 means no word is
                    // open.
                    var n = -1
                    // zakryt joins the glyphs from n up to kon (not inclusive) and trims them; a
                    // non-empty result is stored with the first glyph's x and y, and then the word
                    // is closed.
                    fun zakryt(kon: Int) {
                        if (n >= 0) {
                            val s = tp.subList(n, kon).joinToString("") { it.unicode }.trim()
                            if (s.isNotEmpty()) itog.add(Vypiski.Slovo(currentPageNo, tp[n].xDirAdj, tp[n].yDirAdj, s))
                        }
                        n = -1
                    }
                    for (i in tp.indices) {
                        val t = tp[i]
                        // A blank glyph ends the word and never starts one.
                        if (t.unicode.isBlank()) {
                            zakryt(i); continue
                        }
                        // For example, if the previous glyph ends at x=100, the next starts at 110
                        // and a space is 4 wide, the gap of 10 is over 6, so the word splits
                        // there.
                        if (n >= 0 && i > 0 &&
                            t.xDirAdj - (tp[i - 1].xDirAdj + tp[i - 1].widthDirAdj) > t.widthOfSpace * 1.5f
                        ) zakryt(i)
                        if (n < 0) n = i
                    }
                    // Flushes the last word of the run, since a run need not end with a blank
                    // glyph.
                    zakryt(tp.size)
                }
            }.apply { sortByPosition = true }.getText(doc)
            // itog is filled by the writeString callbacks during getText, so it is complete by the
            // time it is returned.
            itog
        }
    } catch (_: Throwable) {
        null
    }

}
