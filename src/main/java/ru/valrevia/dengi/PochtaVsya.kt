/*
 * Scans every mail folder that is not skipped, sorts messages into sections by sender and subject,
 * stores the matches in the pochta table with their attachments saved to disk, and sends
 * receipt-like messages to Pochta.obrabotatChek. skanirovat drives this. For each folder it reads
 * a per-folder timestamp from the "dengi_pochta" preferences and searches from one day before it.
 * It then fetches envelopes in batches, skips messages already in pochta or cheki, and calls vid
 * and sohranit. vse, skolko, skryt and vProekt read and change the stored rows afterwards.
 * ozonVOchered separately queues Ozon receipt links for BrauzerChekov.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Просмотр всех папок почтового ящика: письма, похожие на выписки, отчёты площадок,
 * штрафы, налоги, счета и документы, откладываются по разделам; письма, похожие
 * на чеки, передаются на обработку чеков.
 */
object PochtaVsya {

    /**
     * Keys are the section codes that vid returns. The linked map keeps them in insertion order.
     * The summary in skanirovat shows only the text after the first space, so the emoji is
     * dropped.
     */
    val NAZVANIYA = linkedMapOf(
        "vypiska" to "🏦 Выписки банков",
        "ploshchadka" to "🏠 Площадки: отчёты и выплаты",
        "shtraf" to "🚓 Штрафы",
        "nalog" to "🧾 Налоги",
        "zhku" to "💡 ЖКУ, связь, интернет",
        "kredit" to "💳 Кредиты и долги",
        "taksi" to "🚕 Такси",
        "dokument" to "📄 Договоры, акты, счета",
    )

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase
    private fun sharedPrefs(c: Context) = c.getSharedPreferences("dengi_pochta", Context.MODE_PRIVATE)
    /**
     * mkdirs runs on every call, so the directory exists before sohranitVlozheniya writes into it.
     */
    fun papka(c: Context): File = File(c.filesDir, "pochta").apply { mkdirs() }
    /**
     * This is the empty string until skanirovat finishes for the first time, because that is the
     * only writer of vsya_status.
     */
    fun status(c: Context): String = sharedPrefs(c).getString("vsya_status", "") ?: ""
    /**
     * Only the success path of skanirovat sets this to true.
     */
    fun avto(c: Context): Boolean = sharedPrefs(c).getBoolean("vsya_avto", false)

    /** Раздел письма по отправителю и теме; null, если письмо ни к одному разделу не подходит. */
    fun vid(ot: String, tema: String, vlozhenie: Boolean): String? {
        // Only the subject gets ё replaced by е. The sender is just lowercased. vse joins both, so
        // rules that test it can match a word in either.
        val o = ot.lowercase(); val t = tema.lowercase().replace('ё', 'е'); val vse = "$o $t"
        // Promotional words in the subject veto most sections, but not vypiska or dokument.
        val rassylka = RASSYLKA.containsMatchIn(t)
        // The first matching rule wins. For example, a subject "Выписка по счету" from avito
        // returns vypiska before the platform rule is ever tested.
        if (Regex("выписк|statement|справка о движении|движени[ея] средств|отчет по (карт|счет)").containsMatchIn(t)) return "vypiska"
        // A platform must be named in the sender or the subject, and the subject must also contain
        // a money or document word.
        if (PLOSHCHADKI.containsMatchIn(vse) && !rassylka && Regex(
                "отчет|выплат|акт\\b|акт |начислен|вознагражд|сч[её]т|документ|сверк|перевод средств|деньги|оплат|комисси|баланс"
            ).containsMatchIn(t)) return "ploshchadka"
        if (Regex("штраф|гибдд|цафап|постановлени|нарушени[ея] пдд").containsMatchIn(vse) && !rassylka) return "shtraf"
        // A tax match is dropped when the subject is about a deduction being returned or received.
        if (Regex("nalog\\.(ru|gov)|фнс|налог|енс\\b|единый налоговый|требование об уплате").containsMatchIn(vse)
            && !Regex("вычет.*(верн|получ)").containsMatchIn(t) && !rassylka) return "nalog"
        if (Regex("квитанц|жку|жкх|квартплат|капремонт|капитальн[а-я]* ремонт|еирц|eirc|энергосбыт|электроэнерг|водоканал|теплосет|газпром межрегионгаз|kvp24|показани[яй] счетчик")
                .containsMatchIn(vse) && !rassylka) return "zhku"
        // Telecom providers are matched on the sender alone, with a billing word required in the
        // subject. They fall into the same zhku section as utilities.
        if (Regex("ростелеком|дом\\.ру|domru|mts|мтс|билайн|beeline|мегафон|megafon|tele2|теле2|йота|yota|интернет")
                .containsMatchIn(o) && Regex("сч[её]т|к оплате|задолжен|начислен|детализац|квитанц").containsMatchIn(t) && !rassylka) return "zhku"
        if (Regex("кредит|рассрочк|заем|займ|ипотек").containsMatchIn(vse)
            && Regex("график|задолжен|просроч|реструкт|ежемесячн|платеж по|договор|списан|погашен").containsMatchIn(t) && !rassylka) return "kredit"
        if (Regex("яндекс про|pro\\.yandex|fleet|таксопарк|taxi|такси").containsMatchIn(vse)
            && Regex("отчет|выплат|аренд|штраф|баланс|списан|начислен|акт").containsMatchIn(t) && !rassylka) return "taksi"
        if (vlozhenie && Regex("договор|\\bакт\\b|акт №|акт сверк|сч[её]т на оплату|сч[её]т №|сч[её]т-фактур|упд|накладн").containsMatchIn(t)) return "dokument"
        return null
    }

    /** Похоже ли письмо на чек об оплате. */
    fun pohozheNaChek(ot: String, tema: String): Boolean {
        // (?iu) makes the match case-insensitive for Cyrillic too. "чек" counts as a whole word,
        // or with an ending when followed by a space.
        val r = Regex("(?iu)\\bчек\\b|чек[аиу]? |кассов|receipt|квитанция об оплате|офд|ofd|электронный чек|ваш чек|информация о платеже|плат[её]ж выполнен|успешно оплачен|оплата заказа")
        // Only the sender is lowercased here. The subject relies on the regex flag instead.
        val oblako = tema + " " + ot.lowercase()
        if (r.containsMatchIn(oblako)) return true
        // Payment-gateway domains in the sender count even when the subject matches nothing.
        return Regex("yoomoney\\.ru|ecom\\.sberbank\\.ru|cloudpayments").containsMatchIn(ot.lowercase())
    }

    /** Письма Ozon со ссылкой на чек — в очередь BrauzerChekov. Возвращает число добавленных. */
    fun ozonVOchered(c: Context, mesyacev: Int = 6): Int {
        var novyh = 0
        Pochta.otkrytStore(c).use { store ->
            val uzhe = BrauzerChekov.zhdut(c).map { it.id }.toMutableSet()
            // The window is mesyacev × 31 days; 6 gives 186 days. The 31L keeps the product in
            // Long.
            val poisk = javax.mail.search.AndTerm(
                javax.mail.search.FromStringTerm("ozon.ru"),
                javax.mail.search.ReceivedDateTerm(javax.mail.search.ComparisonTerm.GE,
                    java.util.Date(System.currentTimeMillis() - mesyacev * 31L * 86_400_000)))
            // No IMAP attributes are passed, so only the name rules in propustit skip folders
            // here.
            store.defaultFolder.list("*").filter { (it.type and javax.mail.Folder.HOLDS_MESSAGES) != 0 && !propustit(it.fullName, emptyList()) }.forEach { folder ->
                runCatching { folder.open(javax.mail.Folder.READ_ONLY) }.onFailure { return@forEach }
                folder.search(poisk).forEach { msg ->
                    if (!Regex("(?iu)чек").containsMatchIn(msg.subject ?: "")) return@forEach
                    // Without a Message-ID, the id becomes received-time|subject. skanirovat
                    // builds the same form, so estMsg finds messages from either path.
                    val msgId = (msg as? javax.mail.internet.MimeMessage)?.messageID ?: "${msg.receivedDate?.time}|${msg.subject}"
                    if (msgId in uzhe || estMsg(c, msgId)) return@forEach
                    // The first receipt link whose URL contains "ozon" is taken. With no such link
                    // the message is skipped.
                    val url = SsylkiCheka.izHtml(Pochta.htmlPisma(msg)).let { SsylkiCheka.chekovye(it) }
                        .firstOrNull { it.url.lowercase().contains("ozon") }?.url ?: return@forEach
                    BrauzerChekov.otlozhit(c, BrauzerChekov.Zhdet(msgId, url,
                        "Ozon <${((msg.from?.firstOrNull() as? javax.mail.internet.InternetAddress)?.address ?: "")}>",
                        msg.subject ?: "", msg.receivedDate?.time ?: 0L))
                    uzhe.add(msgId); novyh++
                }
                folder.close(false)
            }
        }
        return novyh
    }

    /** Сумма из текста письма через Vypiski.kop; 0, если сумма не найдена. */
    fun summa(tekst: String): Long {
        // The pattern needs a keyword, then at most 25 non-digits, then a number with optional
        // thousand separators and one or two decimals, then a rouble marker. find returns the
        // leftmost match in the text. Example: "К оплате: 1 234,50 руб" captures "1 234,50".
        val m = Regex("(?iu)(?:итого к оплате|сумма к оплате|к оплате|к выплате|выплачено|сумма выплаты|перечислено|начислено|сумма штрафа|сумма налога|сумма задолженности|задолженность|итого)\\D{0,25}?(\\d{1,3}(?:[  \\u202F]?\\d{3})*(?:[.,]\\d{1,2})?)\\s*(?:₽|руб|р\\.)")
            .find(tekst.replace('\u00A0', ' '))
        // Removing the separators turns "1 234,50" into "1234,50". With no match the result is 0.
        val chislo = m?.groupValues?.get(1)?.replace(Regex("[  \\u202F]"), "") ?: return 0L
        // A whole number such as "1500" is passed as "1500.00". A null from Vypiski.kop becomes 0.
        return Vypiski.kop(if (chislo.contains('.') || chislo.contains(',')) chislo else "$chislo.00") ?: 0L
    }

    /** Все находки. Можно ограничить разделом. */
    fun vse(c: Context, vid: String? = null): List<Nahodka> =
        db(c).rawQuery(
            "SELECT id, msg, vid, ot, tema, den, summa, fayly, tekst, proekt FROM pochta WHERE skryto = 0" +
                (if (vid != null) " AND vid = ?" else "") + " ORDER BY den DESC",
            if (vid != null) arrayOf(vid) else null
        ).use { cur ->
            buildList {
                // Rows arrive newest first. den is stored as LocalDate.toString, yyyy-MM-dd, so
                // text order equals date order.
                while (cur.moveToNext()) {
                    // fayly is newline-joined. An empty string yields an empty list because of the
                    // filter.
                    add(
                        Nahodka(
                            cur.getLong(0), cur.getString(1), cur.getString(2), cur.getString(3),
                            cur.getString(4), LocalDate.parse(cur.getString(5)), cur.getLong(6),
                            cur.getString(7).split('\n').filter { it.isNotEmpty() },
                            cur.getString(8), cur.getString(9)
                        )
                    )
                }
            }
        }

    /**
     * Only hidden rows are excluded. Sections with no visible rows are absent from the map, not
     * zero.
     */
    fun skolko(c: Context): Map<String, Int> =
        db(c).rawQuery("SELECT vid, COUNT(*) FROM pochta WHERE skryto = 0 GROUP BY vid", null)
            .use { cur -> buildMap { while (cur.moveToNext()) put(cur.getString(0), cur.getInt(1)) } }

    fun skryt(c: Context, n: Nahodka) {
        // The row is kept and only flagged. estMsg still sees its msg, so a later scan does not
        // add the message again.
        db(c).execSQL("UPDATE pochta SET skryto = 1 WHERE id = ?", arrayOf(n.id))
        // The attachment files are deleted, but the row's fayly text still lists their paths.
        n.fayly.forEach { File(it).delete() }
    }

    fun vProekt(c: Context, n: Nahodka, proekt: String) {
        db(c).execSQL("UPDATE pochta SET proekt = ? WHERE id = ?", arrayOf(proekt, n.id))
        n.fayly.forEach {
            // Each file is titled with the first 60 characters of the subject, or with the file
            // name when the subject is empty.
            Arenda.dobavitDokumentFayl(c, proekt, File(it), n.tema.take(60).ifEmpty { File(it).name })
        }
    }

    /**
     * Hidden rows and receipts count too. Any message already stored in either table is skipped by
     * both scans.
     */
    private fun estMsg(c: Context, msg: String): Boolean =
        db(c).rawQuery("SELECT 1 FROM pochta WHERE msg = ? UNION SELECT 1 FROM cheki WHERE msg_id = ?", arrayOf(msg, msg))
            .use { it.moveToFirst() }

    /** Папки, которые всегда пропускаем: корзина, спам, удалённые, отправленные, черновики. */
    fun propustit(imya: String, atributy: List<String>): Boolean {
        // Attributes are compared lowercase against IMAP special-use and \Noselect flags.
        if (atributy.any { it.lowercase() in setOf("\\trash", "\\junk", "\\sent", "\\drafts", "\\noselect") }) return true
        // This is a substring match on the full folder name. For example, "INBOX/Sent Items" is
        // skipped.
        if (Regex("(?iu)trash|корзин|удал[её]нн|deleted|spam|спам|junk|sent|отправлен|draft|черновик").containsMatchIn(imya)) return true
        return false
    }

    /** Прогоняет почту по всем папкам, кроме пропускаемых, начиная с прошлой проверки каждой папки. */
    fun skanirovat(c: Context, mesyacev: Int = 12, hod: (String) -> Unit = {}): String {
        // itog holds either the summary or an error text. Both are saved as the status below.
        val itog = try {
            Pochta.otkrytStore(c).use { store ->
                val stat = mutableMapOf<String, Int>()
                val domeny = mutableMapOf<String, Int>()
                val baza = Baza.poluchit(c)
                val sverkaDni = baza.zaDniKromeSkrytyh(LocalDate.now().minusDays(400), LocalDate.now())
                // This is a mutable copy that is handed to obrabotatChek for every receipt-like
                // message.
                val sChekom = Cheki.uidySChekom(c).toMutableSet()
                var pisem = 0; var cheki = 0
                // Unlike ozonVOchered, this also passes IMAPFolder attributes, so special-use
                // folders are skipped even under other names.
                val papki = store.defaultFolder.list("*").filter { (it.type and javax.mail.Folder.HOLDS_MESSAGES) != 0 }
                    .filter { !propustit(it.fullName, (it as? com.sun.mail.imap.IMAPFolder)?.attributes?.toList() ?: emptyList()) }
                for (folder in papki) {
                    // The folder named by Pochta.papkaPochty is left out of this scan.
                    if (folder.fullName == Pochta.papkaPochty(c)) continue
                    val ключ = "vsya_" + folder.fullName
                    val s = sharedPrefs(c)
                    // On the first visit to a folder, the start is mesyacev × 31 days back; 12
                    // gives 372 days.
                    var byloSinhronizacii = s.getLong(ключ, System.currentTimeMillis() - mesyacev * 31L * 86_400_000)
                    var sinhronizaciya = byloSinhronizacii
                    folder.open(javax.mail.Folder.READ_ONLY)
                    // The search starts one day before the stored time. Messages near the boundary
                    // may be seen twice, and estMsg drops the repeats.
                    val vse = folder.search(
                        javax.mail.search.ReceivedDateTerm(javax.mail.search.ComparisonTerm.GE, java.util.Date(byloSinhronizacii - 86_400_000))
                    )
                    // Envelope and content info are fetched for 300 messages at a time before they
                    // are read one by one.
                    for (volna in vse.toList().chunked(300)) {
                        val pak = volna.toTypedArray()
                        val profil = javax.mail.FetchProfile()
                        profil.add(javax.mail.FetchProfile.Item.ENVELOPE)
                        profil.add(javax.mail.FetchProfile.Item.CONTENT_INFO)
                        folder.fetch(pak, profil)
                        for (msg in volna) {
                            pisem++
                            if (pisem % 100 == 0) hod("${folder.fullName.substringAfterLast('/')}: просмотрено $pisem писем, отложено ${stat.values.sum()}, чеков $cheki")
                            // The newest received time only moves forward. It is saved after the
                            // folder finishes, so an exception mid-folder leaves the old time and
                            // the next run covers those messages again.
                            msg.receivedDate?.let { if (it.time > byloSinhronizacii) sinhronizaciya = maxOf(sinhronizaciya, it.time) }
                            val msgId = (msg as? javax.mail.internet.MimeMessage)?.messageID ?: "${msg.receivedDate?.time}|${msg.subject}"
                            if (estMsg(c, msgId)) continue
                            val otAdres = msg.from?.firstOrNull() as? javax.mail.internet.InternetAddress
                            val ot = "${otAdres?.personal ?: ""} <${otAdres?.address ?: ""}>"
                            val tema = msg.subject ?: ""
                            val vlozhenie = msg.isMimeType("multipart/mixed") || msg.isMimeType("application/*")
                            // Похоже на чек — обрабатывается как чек, а не как находка.
                            if (pohozheNaChek(ot, tema)) {
                                // A receipt-like message never becomes a finding. It is counted
                                // only when obrabotatChek returns 1.
                                if (Pochta.obrabotatChek(c, msg, msgId, ot, sverkaDni, sChekom) == 1) cheki++
                                continue
                            }
                            val vid = vid(ot, tema, vlozhenie)
                            if (vid == null) {
                                // Unmatched senders are tallied by domain for the report in
                                // dlyaOtcheta.
                                otAdres?.address?.substringAfter('@')?.let { domeny[it] = (domeny[it] ?: 0) + 1 }
                                continue
                            }
                            sohranit(c, msg, msgId, vid, ot, tema)
                            stat[vid] = (stat[vid] ?: 0) + 1
                        }
                    }
                    folder.close(false)
                    s.edit().putLong(ключ, sinhronizaciya).apply()
                }
                // The 25 most frequent unmatched domains are kept as "domain=count" pairs.
                sharedPrefs(c).edit()
                    .putBoolean("vsya_avto", true)
                    .putString("vsya_domeny", domeny.entries.sortedByDescending { it.value }.take(25).joinToString(", ") { "${it.key}=${it.value}" })
                    .apply()
                // This runs once, after all folders have been scanned.
                Cheki.sopostavitOzhidayushchie(c)
                "Просмотрено писем: $pisem. Отложено: " + stat.entries.joinToString(", ") { "${NAZVANIYA[it.key]?.substringAfter(' ')} ${it.value}" }.ifEmpty { "ничего нового" } + (if (cheki > 0) ". Новых чеков: $cheki" else "") + "."
            }
        } catch (e: javax.mail.AuthenticationFailedException) {
            "Почта не пустила: нужен пароль приложения (см. «Чеки из почты»)."
        } catch (e: Exception) {
            "Не удалось: ${e.javaClass.simpleName}" + (e.message?.let { " — " + it.take(80) } ?: "")
        }
        // take(16) of the ISO date-time keeps the value up to the minutes, e.g. "yyyy-MM-dd HH:mm:
        // " followed by the result.
        sharedPrefs(c).edit().putString("vsya_status", LocalDateTime.now().toString().take(16).replace('T', ' ') + ": " + itog).apply()
        return itog
    }

    private fun sohranit(c: Context, m: javax.mail.Message, id: String, vid: String, ot: String, tema: String) {
        val tekst = Pochta.tekstPisma(m, c)
        val fayly = mutableListOf<String>()
        sohranitVlozheniya(c, id, fayly, m)
        // The date uses the device time zone and falls back to today when there is no received
        // date.
        val den = m.receivedDate?.toInstant()?.atZone(java.time.ZoneId.systemDefault())?.toLocalDate() ?: LocalDate.now()
        // Attachments are written before the insert. With CONFLICT_IGNORE, a row that breaks a
        // table constraint is not inserted.
        db(c).insertWithOnConflict(
            "pochta", null, ContentValues().apply {
                put("msg", id)
                put("vid", vid)
                put("ot", ot.trim().take(120))
                put("tema", tema.take(200))
                put("den", den.toString())
                // The sum is taken from the full text before it is cut to 4000 characters.
                put("summa", summa(tekst))
                put("fayly", fayly.joinToString("\n"))
                put("tekst", tekst.take(4000))
                // New rows start without a project and visible; vProekt and skryt change these
                // fields later.
                put("proekt", "")
                put("skryto", 0)
            }, SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    private fun sohranitVlozheniya(c: Context, msgId: String, list: MutableList<String>, p: javax.mail.Part) {
        // Any exception ends this part without saving it, and the scan goes on. A failure deep in
        // the tree skips only that branch.
        try {
            // Multipart parts are walked recursively, so nested attachments are collected in
            // document order.
            if (p.isMimeType("multipart/*")) { val r = p.content as javax.mail.Multipart; repeat(r.count) { sohranitVlozheniya(c, msgId, list, r.getBodyPart(it)) }; return }
            // Parts without a file name are body text and are not saved.
            val imyaFayla = p.fileName ?: return
            // The name is decoded from MIME encoded-word form. If decoding fails, the raw name is
            // used.
            val raspakovannoe = runCatching { javax.mail.internet.MimeUtility.decodeText(imyaFayla) }.getOrDefault(imyaFayla)
            if (!Regex("(?i)\\.(pdf|xlsx|xls|csv|txt|docx|doc|jpe?g|png|xml)\$").containsMatchIn(raspakovannoe)) return
            // Parts larger than 15,000,000 bytes are skipped. A size of -1, meaning unknown,
            // passes.
            if (p.size > 15_000_000) return
            // The prefix is the unsigned hash of the message id. The cleaned name keeps its last
            // 80 characters so the extension survives. For example, "Акт №5.pdf" becomes
            // "Акт__5.pdf".
            val fayl = File(papka(c), "${msgId.hashCode().toUInt()}-" + raspakovannoe.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").takeLast(80))
            p.inputStream.use { inp -> fayl.outputStream().use { inp.copyTo(it) } }
            list.add(fayl.path)
        } catch (_: Exception) {}
    }

    fun dlyaOtcheta(c: Context): String {
        val poRazdelam = skolko(c)
        // "—" is shown until a scan has stored the domain list.
        val domeny = sharedPrefs(c).getString("vsya_domeny", "—")
        return "разделы $poRazdelam; не подошли (домены): $domeny"
    }

    /** Площадки аренды и бронирования жилья. */
    private val PLOSHCHADKI = Regex(
        "avito|авито|sutochno|суточно|ostrovok|островок|travel\\.yandex|яндекс путешеств|cian|циан|" +
        "domclick|домклик|realtycalendar|реалти|tvil|твил|101hotels|otello|отелло|bronevik|броневик|" +
        "airbnb|booking\\.com|kvartirka|квартирка|mirkvartir|мир квартир"
    )
    /** Маркетинговые рассылки — не «документы». */
    private val RASSYLKA = Regex("скидк|акци|распродаж|подар|бонус|выигр|розыгр|только сегодня|предложени|%|вебинар|новост|дайджест|подборк")
}
