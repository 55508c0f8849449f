/*
 * Finds receipt links in email HTML and follows them to get either a fiscal QR string or the
 * receipt's text. izHtml pulls the anchors, chekovye filters and ranks them, and otkryt follows
 * one link through HTTP and page redirects, stopping as soon as qr can parse the URL or the page.
 * PDF bodies go to Pdf.tekst, and nomera puts any FN/FD/FP numbers from the path before text
 * results. The caller's put list collects each visited host and any failure notes.
 */
package ru.valrevia.dengi

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

object SsylkiCheka {
    // признаки ссылок ОФД и чеков в адресе
    val OFD = listOf("ofd", "taxcom", "platformaofd", "1-ofd", "kontur", "sbis",
                     "receipt", "check.", "cheque", "чек")

    data class Ssylka(val tekst: String, val url: String)

    /**
     * href must be quoted, and only URLs starting with "http" are kept; in each URL, &amp; becomes
     * &.
     */
    fun izHtml(h: String): List<Ssylka> =
        Regex("""(?is)<a\b[^>]*?href\s*=\s*["']([^"']+)["'][^>]*>(.*?)</a>""")
            .findAll(h).map { Ssylka(Pochta.html(it.groupValues[2]).replace("\n", " ").trim(),
                                     it.groupValues[1].replace("&amp;", "&").trim()) }
            .filter { it.url.startsWith("http") }.toList()

    /** Отбрасывает рекламу/отписки, оставляет ссылки на чек */
    fun chekovye(l: List<Ssylka>): List<Ssylka> =
        l.filterNot { s ->
            val t = s.tekst.lowercase(); val u = s.url.lowercase()
            // A link is dropped if its text has ad or unsubscribe words. Text without
            // чек/квитанц/receipt survives only if it is under 40 chars and the URL has an OFD
            // marker without "unsubscribe", e.g. "Открыть" with an ofd URL. The sort is stable and
            // puts download/open/view labels first.
            t.contains(Regex("отпис|unsubscribe|подар|бонус|акци|скидк|приложени|app|соцсет|vk\\.com|t\\.me")) ||
                (!t.contains(Regex("чек|квитанц|receipt")) &&
                    (!(t.isEmpty() || t.length < 40) ||
                        OFD.none { u.contains(it) } || u.contains("unsubscribe")))
        }.distinctBy { it.url }
         .sortedByDescending { it.tekst.contains(Regex("(?iu)скачать|открыть|посмотреть")) }

    /** QR-строка чека из ссылки: до 3 уровней URL-декода, затем параметры t, s, fn, i/fd, fp, n */
    fun qr(url: String): String? {
        var u = url
        // Three passes expose double-encoded parameters; a failed decode keeps the previous
        // string.
        repeat(3) { u = runCatching { URLDecoder.decode(u, "UTF-8") }.getOrDefault(u) }
        fun p(n: String): String? =
            Regex("""(?i)(?:[?&#/]|^)$n=([0-9A-Za-z.,]+)""").find(u)?.groupValues?.get(1)
        val t = p("t"); val s = p("s"); val fn = p("fn"); val i = p("i") ?: p("fd"); val fp = p("fp")
        // All five fields are required, and t must begin with eight digits, T, four digits; i
        // falls back to fd and n defaults to 1.
        if (t == null || s == null || fn == null || i == null || fp == null ||
            !Regex("""^\d{8}T\d{4}""").containsMatchIn(t)) return null
        return "t=$t&s=$s&fn=$fn&i=$i&fp=$fp&n=${p("n") ?: "1"}"
    }

    /** ФН, ФД и ФП из пути вида /rec/... */
    fun nomera(url: String): String? {
        // Skips a 10-12 digit segment and a 16-digit segment, then captures the 16-digit FN, the
        // FD and the FP.
        val m = Regex("""/rec/\d{10,12}/\d{16}/(\d{16})/(\d{1,10})/(\d{6,10})""").find(url) ?: return null
        return "ФН ${m.groupValues[1]} ФД ${m.groupValues[2]} ФП ${m.groupValues[3]}"
    }

    /** Открывает ссылку. Возвращает QR чека, иначе текст чека или страницы */
    fun otkryt(c: Context, url: String, put: MutableList<String>): String? {
        var u = url; var perenapr = 0
        while (perenapr < 8) {
            // Each hop checks the current URL first, so a QR link needs no request.
            qr(u)?.let { return it }
            put.add(runCatching { URL(u).host }.getOrDefault("?"))
            if (Regex("(^|\\.)ozon\\.ru$").containsMatchIn(put.last())) { put.add("нужен вход в Ozon"); return null }
            val con = (URL(u).openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand so every hop passes through qr and is logged in
                // put.
                instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 30000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                setRequestProperty("Accept", "text/html,application/pdf,*/*")
            }
            try {
                val k = con.responseCode
                // Location is resolved against the current URL; a missing header ends with null.
                if (k in 300..399) { u = URL(URL(u), con.getHeaderField("Location") ?: return null).toString(); perenapr++; continue }
                if (k != 200) { put.add("код $k"); return null }
                val ct = con.contentType.orEmpty().lowercase()
                // Reads at most 5,000,000 bytes.
                val bajty = con.inputStream.use { it.readNBytes(5_000_000) }
                if (ct.contains("pdf") || (bajty.size > 4 && String(bajty, 0, 4) == "%PDF")) {
                    val t = Pdf.tekst(c, bajty) ?: return null
                    return (nomera(u)?.let { "$it\n" } ?: "") + t
                }
                val h = String(bajty)
                qr(h)?.let { return it }
                // Group 1 holds a meta refresh target, group 2 a script location assignment.
                val refresh = Regex("""(?is)http-equiv=["']refresh["'][^>]*url=([^"'>]+)|location(?:\.href)?\s*=\s*["'](https?://[^"']+)""")
                    .find(h)
                if (refresh != null) {
                    u = URL(URL(u), (refresh.groupValues[1].ifEmpty { refresh.groupValues[2] }).trim()).toString()
                    perenapr++; continue
                }
                // PDF-ссылка в странице или по кнопке «скачать/pdf» со словом «чек»
                izHtml(h).firstOrNull { it.url.lowercase().contains(".pdf") ||
                    (it.tekst.contains(Regex("(?iu)скачать|pdf")) && it.tekst.contains(Regex("(?iu)чек"))) }
                    ?.takeIf { it.url != u }?.let { otkrytPdf(c, it.url)?.let { t -> return t } }
                return (nomera(u)?.let { "$it\n" } ?: "") + Pochta.html(h)
            } finally { con.disconnect() }
        }
        // Reached after eight redirect hops.
        return null
    }

    /**
     * Any exception gives null, and text is returned only when the body starts with %PDF.
     */
    private fun otkrytPdf(c: Context, url: String): String? = runCatching {
        val con = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000 }
        if (con.responseCode != 200) { con.disconnect(); return null }
        con.inputStream.use { it.readNBytes(5_000_000) }
            .let { if (String(it, 0, minOf(4, it.size)) == "%PDF") Pdf.tekst(c, it) else null }
    }.getOrNull()
}
