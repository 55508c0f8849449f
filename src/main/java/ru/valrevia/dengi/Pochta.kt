/*
 * Fetches receipt e-mails over IMAPS from a mailbox whose settings live in the private preferences
 * file "dengi_pochta", and stores each receipt it can parse. zabrat drives a run in these steps.
 * First, otkryt decrypts the saved password and connects. Next, the receipt folder is resolved by
 * exact name or through najtiPapku. Then messages received since the saved boundary "posl_data"
 * minus one day are searched, and each one goes through obrabotatChek. obrabotatChek reads text
 * with tekstPisma, tries up to two links taken from htmlPisma, defers some link-only messages to
 * BrauzerChekov and hands parsed results to zapisatChek. After the run, the new boundary, any
 * newly found folder and a timestamped status line are written back.
 */
package ru.valrevia.dengi

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Properties
import javax.mail.AuthenticationFailedException
import javax.mail.Folder
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.ComparisonTerm
import javax.mail.search.ReceivedDateTerm

object Pochta {

    /**
     * Pairs of mail domain and IMAP host; server checks them in list order and uses the first
     * match.
     */
    val POCHTY = listOf(
        "mail.ru" to "imap.mail.ru",
        "gmail.com" to "imap.gmail.com",
        "yandex.ru" to "imap.yandex.ru",
    )

    /**
     * All settings share this one file, so the clear() in zabyt removes address, password, folder,
     * flag, server, status and boundary together.
     */
    private fun p(c: Context) = c.getSharedPreferences("dengi_pochta", Context.MODE_PRIVATE)

    fun adres(c: Context) = p(c).getString("adres", "").orEmpty()
    fun papkaPochty(c: Context) = p(c).getString("papka", "Чеки") ?: "Чеки"
    /**
     * Only the presence of the encrypted password is checked here; decryption happens later, in
     * otkryt.
     */
    fun nastroena(c: Context) = adres(c).isNotEmpty() && p(c).getString("parol", null) != null
    fun avto(c: Context) = p(c).getBoolean("avto", true)
    fun status(c: Context) = p(c).getString("status", "").orEmpty()

    // IMAP-сервер по домену адреса; домены-синонимы mail.ru и yandex — на их серверы
    fun server(adres: String): String {
        val d = adres.substringAfter('@').lowercase()
        // Any domain starting with "ya" is sent to the yandex host.
        POCHTY.firstOrNull {
            d == it.first ||
                    (it.first == "mail.ru" && d in setOf("bk.ru", "list.ru", "inbox.ru", "internet.ru")) ||
                    (it.first == "yandex.ru" && d.startsWith("ya"))
        }?.let { return it.second }
        // Unknown domains get "imap." prepended, so "example.org" becomes "imap.example.org".
        return "imap.$d"
    }

    // Сервер ящика — настройка «server» (хост или хост:порт); по умолчанию — сервер по домену адреса
    fun serverYashchika(c: Context): String =
        p(c).getString("server", null)?.takeIf { it.isNotBlank() } ?: server(adres(c))

    /**
     * A blank folder name is saved as "Чеки". The password is encrypted and written only when it
     * is non-blank, so leaving it empty keeps the stored one. The inner apply is Kotlin's scope
     * function on the editor, and the final apply() commits asynchronously.
     */
    fun zapisat(c: Context, adres: String, parol: String?, papka: String, avto: Boolean) {
        p(c).edit()
            .putString("adres", adres.trim())
            .putString("papka", papka.trim().ifEmpty { "Чеки" })
            .putBoolean("avto", avto)
            .apply { if (!parol.isNullOrBlank()) putString("parol", Shifr.zashifrovat(parol.trim())) }
            .apply()
    }

    fun zabyt(c: Context) {
        p(c).edit().clear().apply()
    }

    /** сброс границы — следующий прогон перепросканирует год */
    fun sbrosit(c: Context) {
        // Without posl_data, zabrat starts its search from 365 days before now.
        p(c).edit().remove("posl_data").apply()
    }

    /**
     * Each call builds a new Session with SSL on the imaps store, a 20 s connect timeout and a 30
     * s read timeout (the values are in milliseconds).
     */
    private fun sessiya(): Session {
        val sv = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.ssl.enable", "true")
            put("mail.imaps.connectiontimeout", "20000")
            put("mail.imaps.timeout", "30000")
        }
        return Session.getInstance(sv)
    }

    /**
     * The caller owns the returned Store and must close it.
     */
    @Throws(MessagingException::class)
    fun otkrytStore(c: Context): Store = otkryt(c)

    @Throws(MessagingException::class)
    private fun otkryt(c: Context): Store {
        // error() throws IllegalStateException when the password is missing or cannot be
        // decrypted; zabrat reports this through its generic catch.
        val shifr = p(c).getString("parol", null) ?: error("нет пароля")
        val parol = Shifr.rasshifrovat(shifr) ?: error("нет пароля")
        return sessiya().getStore("imaps").also {
            val sv = serverYashchika(c)
            // The server string is split at the first ':', so "imap.example.org:1993" gives port
            // 1993, and a string without ':' uses 993; a non-numeric port makes toInt throw.
            it.connect(sv.substringBefore(':'), sv.substringAfter(':', "993").toInt(), adres(c), parol)
        }
    }

    /**
     * Returns the full names of all folders and, if a matching receipt folder exists, saves its
     * full name as the setting; use closes the store even when an exception is thrown.
     */
    fun papki(c: Context): List<String> = otkryt(c).use { st ->
        val nashli = najtiPapku(st, papkaPochty(c))
        if (nashli != null)
            p(c).edit().putString("papka", nashli.fullName).apply()
        st.defaultFolder.list("*").map { it.fullName }
    }

    @Throws(MessagingException::class)
    private fun najtiPapku(st: Store, iskomoe: String): Folder? {
        // The "*" pattern lists folders at every depth, so nested folders are searched too.
        val list = st.defaultFolder.list("*").toList()
        // An exact tail match wins: for iskomoe "Чеки", the folder "INBOX/Чеки" matches because
        // its tail is "чеки".
        list.firstOrNull { hvostPapki(it) == iskomoe.lowercase() }
            ?.let { return it }
        // иначе — первая папка, похожая по имени на чеки
        return list.firstOrNull {
            // Otherwise the folder taken is the first one, in server order, whose tail contains
            // "чек", "check" or "receipt".
            val h = hvostPapki(it)
            "чек" in h || "check" in h || "receipt" in h
        }
    }

    // последняя часть имени папки (после /, . и |), в нижнем регистре
    private fun hvostPapki(f: javax.mail.Folder) =
        f.fullName.substringAfterLast('/').substringAfterLast('.')
            .substringAfterLast('|').lowercase()

    /** возвращает отчёт о работе — он же пишется в статус */
    fun zabrat(c: Context): String {
        // Every exception inside becomes the report text instead of propagating, so the status
        // line is written on every path.
        val result: String = try {
            // If the configured folder is missing and there is no match either, the run ends early
            // and posl_data is left unchanged.
            otkryt(c).use { store ->
                val papka = store.getFolder(papkaPochty(c)).takeIf { it.exists() }
                    ?: najtiPapku(store, papkaPochty(c))?.also { nashli ->
                        p(c).edit().putString("papka", nashli.fullName).apply()
                    }
                    ?: return@use "Папки «${papkaPochty(c)}» нет в ящике. Нажмите «Найти папки» и выберите нужную."
                papka.open(Folder.READ_ONLY)
                // The default boundary is one year back, that is 365 × 86 400 000 ms.
                val po = p(c).getLong("posl_data", System.currentTimeMillis() - 365L * 86_400_000)
                // The search starts one day before the boundary, so messages near the edge go
                // through obrabotatChek again.
                val pisma = papka.search(ReceivedDateTerm(ComparisonTerm.GE, Date(po - 86_400_000)))
                var vzyat = 0
                var neRazobrano = 0
                var konec = po
                // Reset on each run so that the limit of 10 log entries in obrabotatChek counts
                // from zero.
                zhurnalZaRaz = 0
                val baza = Baza.poluchit(c)
                // операции за последние 100 дней — к ним привязываются чеки
                val ops = baza.zaDniKromeSkrytyh(LocalDate.now().minusDays(100), LocalDate.now())
                // Starts with the uids that already have a receipt and grows as zapisatChek links
                // new ones during this run.
                val zanyato = Cheki.uidySChekom(c).toMutableSet()
                // берём не больше 1500 последних писем
                val chasti = pisma.takeLast(1500)
                for (w in chasti) {
                    val m = w as? MimeMessage
                    // Without a Message-ID, the id joins the receive time and the subject, for
                    // example "1700000000000|Чек"; a missing date gives "null|…".
                    val id = m?.messageID ?: "${w.receivedDate?.time}|${w.subject}"
                    // Gives "Name <addr>" with an empty name when personal is null; non-internet
                    // addresses use toString(), and no sender gives "".
                    val ot = w.from?.firstOrNull()?.let {
                        (it as? InternetAddress)
                            ?.let { a -> "${a.personal ?: ""} <${a.address}>" }
                            ?: it.toString()
                    } ?: ""
                    // 1 counts as taken and -1 as not understood; 0 (already stored or deferred)
                    // is not counted.
                    var ok = obrabotatChek(c, w, id, ot, ops, zanyato)
                    if (ok == 1) vzyat++
                    if (ok == -1) neRazobrano++ // не разобрали
                    // граница — самая поздняя дата полученного письма
                    w.receivedDate?.time?.let { if (it > konec) konec = it }
                }
                papka.close(false)
                // konec starts at po and only grows, so the boundary never moves backwards.
                p(c).edit().putLong("posl_data", konec).apply()
                // Its count is added to the report only when it is positive.
                val prikrepleno = Cheki.sopostavitOzhidayushchie(c)
                // чеки Ozon, которые ждут входа в Ozon в браузере
                val ozhd = BrauzerChekov.zhdut(c).size
                val chvost = if (ozhd > 0) ". Чеки Ozon ждут входа в Ozon: $ozhd — кнопка «Достать чеки Ozon»" else ""
                "Новых чеков: $vzyat$chvost" +
                        (if (prikrepleno > 0) ", прикреплено к тратам ещё $prikrepleno" else "") +
                        (if (neRazobrano > 0) ". Не чеки или не понял: $neRazobrano" else "") + "."
            }
        } catch (e: AuthenticationFailedException) {
            "Почта не пустила: нужен ПАРОЛЬ ПРИЛОЖЕНИЯ (не основной) и включённый IMAP — инструкция ниже."
        } catch (e: Exception) {
            "Не удалось: ${e.javaClass.simpleName}${e.message?.let { " — ${it.take(80)}" } ?: ""}"
        }
        // The status is prefixed with the local time in dd.MM HH:mm form.
        p(c).edit().putString("status", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM HH:mm")) + ": " + result).apply()
        return result
    }

    /** сколько неразобранных писем ушло в журнал за один прогон */
    @Volatile
    private var zhurnalZaRaz = 0

    /** 1 — чек записан, 0 — уже был или ждёт браузера, -1 — не разобрали */
    @Throws(MessagingException::class)
    fun obrabotatChek(
        c: Context, m: Message, id: String, ot: String,
        ops: List<Operaciya>, zanyato: MutableSet<String>,
    ): Int {
        // Messages already queued for the browser are skipped by id before any parsing.
        if (BrauzerChekov.zhdut(c).any { it.id == id }) return 0 // уже ждёт в очереди
        val tema = m.subject.orEmpty()
        val word: Part = m
        var tekst = tekstPisma(word, c)
        var rr = Cheki.razobrat(tekst, ot, tema)
        val probovano = mutableListOf<String>() // где смотрели — для журнала
        // нет машиночитаемого чека → пробуем до двух ссылок на чек из письма
        if (rr == null || (rr.fn.isEmpty() && rr.pozicii.isEmpty())) {
            // Only links accepted by chekovye are tried, at most two of them. A failed fetch is
            // skipped, and probovano collects notes for the log.
            val ssylki = SsylkiCheka.chekovye(SsylkiCheka.izHtml(htmlPisma(word))).take(2)
            for (link in ssylki) {
                val ht = runCatching { SsylkiCheka.otkryt(c, link.url, probovano) }.getOrNull() ?: continue
                // из темы убираем «подарок»/«бонус»
                val r2 = Cheki.razobrat(ht, ot, tema.replace(Regex("(?iu)подар\\S*|бонус\\S*"), ""))
                // The fetched text is placed ahead of the mail text, so the saved file holds both;
                // the loop stops once a result has a non-empty fn.
                if (r2 != null) { tekst = ht + "\n\n" + tekst; rr = r2 }
                if (rr != null && rr.fn.isNotEmpty()) break
            }
        }
        // чек Ozon без разбора → откладываем до входа в Ozon в браузере
        if (rr == null) {
            // When a fetch noted that a login is needed, the first link is taken whatever its URL.
            val ozon = SsylkiCheka.chekovye(SsylkiCheka.izHtml(htmlPisma(word)))
                .firstOrNull { it.url.lowercase().contains("ozon") || "нужен вход в Ozon" in probovano }
            if (ozon != null) {
                // The receive time falls back to now when the message has no date.
                BrauzerChekov.otlozhit(c, BrauzerChekov.Zhdet(id, ozon.url, ot, tema, m.receivedDate?.time ?: System.currentTimeMillis()))
                return 0 // ждёт браузера
            }
        }
        // The pre-increment means that only the first 10 failures of a run are logged; later ones
        // simply return -1.
        if (rr == null) {
            // не разобрали — в журнал, но не больше 10 писем за прогон
            if (++zhurnalZaRaz <= 10) Otladka.pochta(c, "от ${ot.substringAfter('@').take(40)} · «${tema.take(80)}» · ${if (probovano.isNotEmpty()) "ссылка: ${probovano.joinToString(" → ")} · " else ""}${tekst.take(200)}")
            return -1
        }
        return zapisatChek(c, rr, id, tekst, m.receivedDate?.time, ops, zanyato)
    }

    /** пишет разобранный чек; 1 — записал, 0 — такой уже был */
    fun zapisatChek(
        c: Context, rr: Cheki.Razbor, id: String, tekst: String, kogdaPismo: Long?,
        ops: List<Operaciya>, zanyato: MutableSet<String>,
    ): Int {
        // The date comes from the receipt if it has one, otherwise from the message's receive date
        // in the device zone, otherwise today.
        val den = rr.den
            ?: kogdaPismo?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
            ?: LocalDate.now()
        val papkaChekov = Cheki.papka(c)
        // hashCode can be negative, for example "pismo--123.txt". A new file is written before
        // dobavit and deleted if nothing was added; an existing one is kept as it is.
        val fajl = File(papkaChekov, "pismo-${id.hashCode()}.txt")
        val bylFajl = fajl.exists()
        // The saved text is capped at 20 000 characters.
        if (!bylFajl) fajl.writeText(tekst.take(20000))
        // Pairing gets rr with den filled in, so a receipt without its own date still pairs by the
        // mail date.
        val op = Cheki.para(rr.copy(den = den), ops, zanyato)
        val id2 = Cheki.dobavit(
            c, ChekZapis(0, op?.uid ?: "", den, rr.vremya, rr.summa, "pochta",
                rr.magazin, rr.pozicii.joinToString("\n"), fajl.path, rr.fn, rr.fd, rr.fp),
            id,
        )
        // A positive id means the receipt was stored; the matched uid is then reserved so that
        // later messages in this run see it as taken.
        if (id2 > 0) { op?.let { zanyato += it.uid }; return 1 }
        if (!bylFajl) fajl.delete()
        return 0
    }

    /** все html-части письма сцепкой — для разбора ссылок, не для текста */
    fun htmlPisma(p: Part): String = try {
        // Walks the multipart tree and joins every text/html body; each recursive call has its own
        // catch, so a broken part contributes "".
        when {
            p.isMimeType("text/html") -> p.content.toString()
            p.isMimeType("multipart/*") -> (p.content as Multipart).let { mp ->
                (0 until mp.count).joinToString("\n") { htmlPisma(mp.getBodyPart(it)) }
            }
            else -> ""
        }
    } catch (e: Exception) { "" }

    /**
     * Checks run in order: PDF is read only when a context is given, images are decoded and passed
     * to Chek.naytiQr, plain text loses zero-width and braille-blank characters, and HTML goes
     * through html.
     */
    fun tekstPisma(p: Part, c: Context? = null): String = try {
        when {
            p.isMimeType("application/pdf") || p.fileName?.lowercase()?.endsWith(".pdf") == true ->
                if (c == null) "" else p.inputStream.use { si -> Pdf.tekst(c, si.readBytes()) }.orEmpty()
            // картинка — ищем в ней QR-код чека
            p.isMimeType("image/*") || Regex("(?i)\\.(jpe?g|png|gif|webp)$").containsMatchIn(p.fileName.orEmpty()) ->
                p.inputStream.use { si ->
                    val bs = si.readBytes()
                    // decodeByteArray returns null for unreadable bytes, which leaves this part
                    // empty.
                    val bm = BitmapFactory.decodeByteArray(bs, 0, bs.size)
                    // Newlines around the QR result keep it on its own line once parts are joined.
                    bm?.let { Chek.naytiQr(it) }?.let { "\n$it\n" }
                }.orEmpty()
            p.isMimeType("text/plain") ->
                p.content.toString().replace(Regex("[\u2800\u200b-\u200d\ufeff]"), "")
            p.isMimeType("text/html") -> html(p.content.toString())
            // Apart from alternative, multiparts (mixed, related and others) join every part's
            // text with newlines.
            p.isMimeType("multipart/*") -> {
                val mp = p.content as Multipart
                val chasti = (0 until mp.count).map { mp.getBodyPart(it) }
                if (p.isMimeType("multipart/alternative")) {
                    // лучшая версия — последняя (обычно html)
                    chasti.lastOrNull()?.let { tekstPisma(it, c) }.orEmpty()
                } else chasti.joinToString("\n") { tekstPisma(it, c) }
            }
            else -> ""
        }
    } catch (e: Exception) { "" }

    fun html(h: String): String {
        // (?is) lets '.' cross newlines and ignores case; \1 requires the matching closing tag, so
        // a whole script or style block is removed.
        var t = Regex("(?is)<(script|style)[^>]*>.*?</\\1>").replace(h, " ")
        // невидимые символы из рассылок убираем
        t = t.replace(Regex("&(zwnj|zwj|shy|#847|#8199|#8203|#8204|#173|#65279|#10240);"), "")
        // Raw invisible characters, such as the soft hyphen and zero-width joiners, are dropped
        // after their entity forms.
        t = t.replace(Regex("[\u034f\u200b-\u200d\u2007\u00ad\ufeff\u2800]"), "")
        // Block-ending tags become line breaks before the generic tag strip, so rows and
        // paragraphs stay on separate lines while cells become spaces.
        t = t.replace(Regex("(?i)<br\\s*/?>|</p>|</tr>|</div>|</h\\d>|</li>"), "\n")
        t = t.replace(Regex("(?i)</td>"), " ").replace(Regex("<[^>]+>"), " ")
        t = t.replace("&nbsp;", " ").replace("&laquo;", "«").replace("&raquo;", "»")
            .replace("&quot;", "\"")
        // числовые сущности: &#NNN; и &#xHHHH;
        t = Regex("&#(\\d{1,6});").replace(t) { m ->
            val n = m.groupValues[1].toInt()
            // 160 (no-break space) becomes a plain space; code points beyond Unicode, such as
            // &#999999;, make toChars throw and become a space.
            if (n == 160) " " else runCatching { String(Character.toChars(n)) }.getOrDefault(" ")
        }
        // Hex entities follow the same rule, so "&#x20BD;" becomes ₽ and invalid values become a
        // space.
        t = Regex("&#x([0-9a-fA-F]{1,6});").replace(t) { m ->
            runCatching { String(Character.toChars(m.groupValues[1].toInt(16))) }.getOrDefault(" ")
        }
        // &amp; is decoded after the other entities, so escaped entity text stays literal, except
        // &#8381;, which still becomes ₽.
        t = t.replace("&amp;", "&").replace("&#8381;", "₽")
        // Spaces and tabs collapse, lines are trimmed and empty lines dropped, so "  a \n\n b"
        // becomes "a\nb".
        return t.replace(Regex("[ \\t]+"), " ").lines()
            .map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }
}
