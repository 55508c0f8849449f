/*
 * Pulls account balances and statements from a bank's business API using a hand-entered bearer
 * token, and keeps all sync state in one private preferences file. sinhr drives the run. It loads
 * the account list through scheta and mirrors Cashbox and Tax balances into named piggy banks. It
 * then pages through each selected account's statement and classifies every operation with stroka.
 * Self-transfers to tax accounts are counted once per key through uchest, other self-transfers are
 * dropped, and the remaining rows are matched against stored records and written. Every request
 * goes through zapros, oshibka turns failure codes into messages, and zapisatStatus records the
 * outcome.
 */
package ru.valrevia.dengi

import android.content.Context
import android.os.Bundle
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Синхронизация с Т-Бизнесом по API.
 * Токен вводится вручную.
 *
 *  - остатки счетов Cashbox и Tax → копилки «Налоги ИП»;
 *  - операции выбранных счетов → выписка;
 *  - переводы себе на налоговые счета учитываются в копилке по одному разу
 *    (ключи учтённых операций хранятся в kop_klyuchi).
 */
object TBiznes {
    /**
     * Base used when no "adres" setting is stored; request paths that start with a slash are
     * appended to it directly.
     */
    private const val ADRES = "https://business.tbank.ru/openapi"

    /**
     * Token, account selection, per-account sync dates, status and counted keys all live in this
     * one file, so zabyt's clear() removes them together.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("dengi_tbiznes", Context.MODE_PRIVATE)

    // Адрес API — настройка (ключ "adres"), по умолчанию — адрес банка.
    fun adres(c: Context): String = prefs(c).getString("adres", null) ?: ADRES

    /**
     * Only checks that a token is stored; it neither decrypts it nor asks the bank.
     */
    fun nastroen(c: Context) = prefs(c).getString("token", null) != null
    /**
     * The token is trimmed before being passed to Shifr.zashifrovat, and token() reads it back
     * through Shifr.rasshifrovat.
     */
    fun zapisatToken(c: Context, t: String) =
            prefs(c).edit().putString("token", Shifr.zashifrovat(t.trim())).apply()
    fun zabyt(c: Context) = prefs(c).edit().clear().apply()
    /**
     * Empty until the first sync, and again after zabyt.
     */
    fun status(c: Context) = prefs(c).getString("status", "") ?: ""

    /**
     * An empty set means there is no explicit choice, and sinhr then falls back to active accounts
     * of type Current.
     */
    fun schetaVybrany(c: Context): Set<String> =
        prefs(c).getStringSet("scheta", emptySet()) ?: emptySet()

    fun vybrat(c: Context, s: Set<String>) =
        prefs(c).edit().putStringSet("scheta", s).apply()

    /**
     * Null when no token is stored, which makes zapros return code 0 without sending a request.
     */
    private fun token(c: Context) =
        prefs(c).getString("token", null)?.let { Shifr.rasshifrovat(it) }

    /** Настройки синка — для бэкапа. */
    fun vyvezti(c: Context) = Bundle().apply {
        // The token is exported as returned by token(), and vvezti passes it back through
        // zapisatToken.
        token(c)?.let { putString("token", it) }
        putStringArrayList("scheta", ArrayList(schetaVybrany(c)))
        // Copying the counted keys stops a restored install from adding the same self-transfers to
        // the piggy bank a second time.
        prefs(c).getString("kop_klyuchi", null)?.let { putString("kop_klyuchi", it) }
    }

    /**
     * Returns false and changes nothing when the bundle has no non-blank token; otherwise missing
     * selection or key entries leave current values untouched.
     */
    fun vvezti(c: Context, b: Bundle): Boolean {
        // The elvis covers the whole chain, and since apply() returns Unit, it fires only when the
        // token is absent or blank.
        b.getString("token")?.takeIf { it.isNotBlank() }?.let { zapisatToken(c, it) }
                ?: return false
        b.getStringArrayList("scheta")?.let { vybrat(c, it.toSet()) }
        b.getString("kop_klyuchi")?.let { prefs(c).edit().putString("kop_klyuchi", it).apply() }
        return true
    }

    /**
     * Yields the HTTP code and body, or 0 with a null body when no token is stored, or -1 with the
     * exception class and message when anything throws.
     */
    private fun zapros(c: Context, put: String): Pair<Int, String?> {
        return try {
            val con = URL(adres(c) + put).openConnection() as HttpURLConnection
            // Timeouts in milliseconds: 20 s to connect, 60 s to read.
            con.connectTimeout = 20000
            con.readTimeout = 60000
            // The return inside the template leaves zapros before responseCode is read, so no
            // request goes out.
            con.setRequestProperty("Authorization",
                "Bearer ${token(c) ?: return 0 to null}")
            con.setRequestProperty("Accept", "application/json")
            val kod = con.responseCode
            // For non-200 codes the body comes from errorStream, which can be null and then yields
            // a null body.
            val otvet = if (con.responseCode == 200) con.inputStream else con.errorStream
            kod to otvet?.bufferedReader()?.use { it.readText() }
        } catch (e: Exception) {
            -1 to "${e.javaClass.simpleName}: ${e.message ?: ""}"
        }
    }

    /** Понятная причина ошибки по коду ответа и телу. */
    private fun oshibka(kod: Int, telo: String?): String = when (kod) {
        401 -> "Банк не принял токен (401): проверьте токен или выпустите новый."
        403 -> "Нет доступа (403): у токена нужны доступы " +
            "«Информация о счетах» и «Информация об операциях» " +
            "и галочка «Отключить проверку адресов»."
        429 -> "Слишком часто (429) — попробую позже."
        -1 -> "Нет связи с банком: ${telo.orEmpty().take(120)}"
        else -> {
            // Code 0 (no token) also lands here. The message is the JSON errorMessage field, or
            // the first 120 characters of the raw body when the body is not a JSON object or lacks
            // that field.
            val msg = telo?.let { runCatching { JSONObject(it).optString("errorMessage") }.getOrNull() }
            "Банк ответил $kod: ${msg.orEmpty().ifEmpty { telo.orEmpty().take(120) }}"
        }
    }

    /**
     * balans is in kopecks; aktiven is true only for status NORM.
     */
    data class Schet(val nomer: String, val imya: String, val tip: String,
                     val balans: Long, val aktiven: Boolean)

    /**
     * Either returns the accounts with a null message, or an empty list with a message; sinhr
     * checks only the message.
     */
    fun scheta(c: Context): Pair<List<Schet>, String?> {
        val (kod, telo) = zapros(c, "/api/v4/bank-accounts")
        if (kod != 200 || telo == null) return emptyList<Schet>() to oshibka(kod, telo)
        return razobratScheta(telo) to null
    }

    /** Разбор ответа `/api/v4/bank-accounts`; баланс — в копейках. */
    fun razobratScheta(json: String): List<Schet> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // accountNumber is required because getString throws without it. Rounding keeps float
            // error from losing a kopeck: 1234.56 becomes 123456. A missing balance object gives
            // 0.
            Schet(
                nomer = o.getString("accountNumber"),
                imya = o.optString("name"),
                tip = o.optString("accountType"),
                balans = (o.optJSONObject("balance")
                    ?.optDouble("balance", 0.0)?.times(100))?.let { Math.round(it) } ?: 0L,
                aktiven = o.optString("status") == "NORM")
        }
    }

    /**
     * Разбор одной операции выписки. null — операция не проведена,
     * нулевая или без разбираемой даты. Назначение платежа (payPurpose)
     * дописывается к описанию для операций с контрагентами.
     */
    fun stroka(j: JSONObject, kopilki: Set<String>): Pair<VypStroka, String>? {
        // An operation with no status counts as Transaction.
        if (j.optString("operationStatus", "Transaction") != "Transaction") return null
        val dohod = j.optString("typeOfOperation") == "Credit"
        // An amount of "-1500.5" gives 150050 kopecks; abs drops the sign, so direction comes only
        // from typeOfOperation.
        val summa = Math.abs(BigDecimal(j.optString("accountAmount", "0"))
            .movePointRight(2).toLong())
        if (summa == 0L) return null
        // The offset timestamp is shifted into the device zone so that the date and the HH:mm text
        // are local; an unparsable value skips the operation.
        val kogda = runCatching {
            OffsetDateTime.parse(j.getString("operationDate"))
                .atZoneSameInstant(ZoneId.systemDefault())
        }.getOrNull() ?: return null
        val kategoriya = j.optString("category")
        // The name falls back from counterparty to merchant to description.
        val kontragent = j.optJSONObject("counterParty")?.optString("name").orEmpty()
            .ifEmpty { j.optJSONObject("merch")?.optString("name").orEmpty() }
            .ifEmpty { j.optString("description") }
        // With a document number, the key is number, first 10 characters of docDate and kopecks,
        // e.g. 17|…|150050; otherwise it is operationId.
        val nomDok = j.optString("documentNumber").takeIf { it.isNotEmpty() }
        // ключ — по документу (номер|дата|сумма), иначе operationId
        val nomOp = nomDok?.let {
            "$it|${j.optString("docDate").take(10)}|${summa}"
        } ?: j.optString("operationId")
        val klyuch = "tb:$nomOp"
        // kopilka means a self-transfer whose counterparty account is a tax account; propusk
        // covers other self-transfers; svoy covers own top-ups and withdrawals.
        val kind = when {
            kategoriya in setOf("selfTransferOuter", "selfTransferInner") &&
                (j.optJSONObject("counterParty")?.optString("account") ?: "") in kopilki -> "kopilka"
            kategoriya in setOf("selfTransferOuter", "selfTransferInner") -> "propusk"
            kategoriya in setOf("selfIncomeOuter", "selfOutcomeOuter", "cashInOwn") -> "svoy"
            else -> "obychnaya"
        }
        // Payment purpose is appended only for counterparty and other categories, cut to 150
        // characters, and the whole description is then cut to 200.
        val plat = j.optString("payPurpose").takeIf { it.isNotEmpty() &&
            (kategoriya in setOf("contragentIncome", "contragentOutcome",
                "otherIn", "otherOut")) }
        // The category gets a readable prefix, e.g. "tax" becomes "налог tax"; only svoy rows are
        // flagged as own transfers.
        return VypStroka(kogda.toLocalDate(),
            "%02d:%02d".format(kogda.hour, kogda.minute), summa, dohod,
            "$kontragent${plat?.let { " · ${it.take(150)}" }.orEmpty()}".take(200),
            (when (kategoriya) {
                "tax" -> "налог "
                "budget" -> "налог "
                "fee" -> "комиссия "
                else -> ""
            }) + kategoriya,
            kind == "svoy",
            klyuch) to kind
    }

    /** Синк: копилки налогов, остатки и выписки выбранных счетов. Возвращает итог для статуса. */
    fun sinhr(c: Context): String {
        // If the account list fails, only the status is written and nothing else runs.
        val (scheta, oshOsnov) = scheta(c)
        if (oshOsnov != null) { zapisatStatus(c, oshOsnov); return oshOsnov }
        // остатки счетов Cashbox и Tax ведутся как копилки «Налоги ИП»
        val nalogovye = scheta.filter { it.tip in setOf("Cashbox", "Tax") }.map { it.nomer }.toSet()
        // The last four digits go into the name, so each tax account keeps its own piggy bank.
        scheta.filter { it.nomer in nalogovye }
            .forEach { obnovitKopilku(c, "Налоги ИП (Т-Бизнес …${it.nomer.takeLast(4)})", it.balans) }
        // выбранные пользователем счета, иначе — открытые текущие
        var vybr = schetaVybrany(c)
        if (vybr.isEmpty()) vybr = scheta.filter { it.aktiven && it.tip == "Current" }.map { it.nomer }.toSet()
        val otchet = mutableListOf<String>()
        scheta.filter { it.nomer in vybr }.forEach {
            // Errors here are swallowed so that statements still load.
            try { Ostatki.izTBiznesa(c, it.nomer, it.balans) } catch (_: Throwable) {}
        }
        // Fetching starts five days before the last successful sync, or on January 1 the first
        // time. The overlap re-fetches operations, which sopostavit and uchest are relied on to
        // skip.
        for (schet in scheta.filter { it.nomer in vybr }) {
            // с нахлёстом в 5 дней от прошлой синхронизации, впервые — с начала года
            val ot = prefs(c).getString("s_" + schet.nomer, null)?.let { LocalDate.parse(it).minusDays(5) }
                ?: LocalDate.now().withDayOfYear(1)
            val stroki = mutableListOf<VypStroka>()
            var cursor: String? = null
            var vKopilku = 0L
            var osh: String? = null
            // Each page holds up to 1000 operations; nextCursor drives the loop.
            do {
                val from = URLEncoder.encode("${ot}T00:00:00Z", "UTF-8")
                val cur = cursor?.let { "&cursor=" + URLEncoder.encode(it, "UTF-8") } ?: ""
                val (kod, telo) = zapros(c,
                    "/api/v1/statement?accountNumber=${schet.nomer}&from=$from" +
                        "&limit=1000&operationStatus=Transaction$cur")
                // On failure the rows collected so far for this account are dropped and its date
                // is not advanced, so the next run retries from the same point.
                if (kod != 200 || telo == null) {
                    osh = oshibka(kod, telo)
                    break
                }
                val otvet = JSONObject(telo)
                val arr = otvet.optJSONArray("operations") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val (op, kind) = stroka(arr.getJSONObject(i), nalogovye) ?: continue
                    if (kind == "kopilka") {
                        // uchest is true only the first time a key is seen. An outgoing transfer
                        // of 500000 adds 500000, and an incoming one subtracts.
                        if (uchest(c, op.klyuch)) vKopilku += if (op.dohod) -op.summa else op.summa
                    } else if (kind != "propusk") {
                        stroki.add(op)
                    }
                }
                // The "null" check covers a JSON null cursor, which optString returns as that
                // text.
                cursor = otvet.optString("nextCursor").takeIf { it.isNotEmpty() && it != "null" }
                osh = null
            } while (cursor != null)
            val hvost = "…" + schet.nomer.takeLast(4)
            if (osh != null) {
                otchet.add("$hvost: $osh")
                continue
            }
            if (vKopilku != 0L) otchet.add("в копилку налогов за период: " + Summa.tekst(vKopilku))
            val vypiska = Vypiska("Т-Бизнес API", schet.nomer, stroki, null,
                "Банк отдал проведённые операции", true, ot, LocalDate.now())
            // Stored records are fetched from three days before the start date to tomorrow, to
            // match against.
            if (stroki.isNotEmpty()) {
                val est = Baza.poluchit(c).zaDniVse(ot.minusDays(3), LocalDate.now().plusDays(1))
                val resheniya = Vypiski.sopostavit(stroki, est)
                // Writes only when at least one decision is not "uzhe".
                if (resheniya.any { it.chto != "uzhe" }) {
                    val itog = Vypiski.zapisat(c, vypiska, resheniya)
                    otchet.add("$hvost: новых ${itog.zapisano}, переводов себе ${itog.svoih}, уже было ${itog.uzhe}")
                } else {
                    otchet.add("$hvost: новых нет")
                }
            } else {
                otchet.add("$hvost: операций за период нет")
            }
            // The date is stored only after the account's statement loaded fully.
            prefs(c).edit().putString("s_" + schet.nomer, LocalDate.now().toString()).apply()
        }
        try { Svoi.pochinit(c) } catch (_: Throwable) {}
        // The fallback text appears when no selected account exists in the list.
        val itog = otchet.joinToString("; ").ifEmpty { "Нет выбранных счетов" }
        zapisatStatus(c, itog)
        return itog
    }

    // учитывает операцию в копилке один раз; хранит последние 3000 ключей
    private fun uchest(c: Context, klyuch: String): Boolean {
        val p = prefs(c)
        val uzhe = p.getString("kop_klyuchi", "").orEmpty().split("\u001E").filter { it.isNotEmpty() }
        if (klyuch in uzhe) return false
        p.edit().putString("kop_klyuchi", (uzhe.takeLast(2999) + klyuch).joinToString("\u001E")).apply()
        return true
    }

    /**
     * Finds the piggy bank by exact name. A new one starts at 0 and gets the full balance; an
     * existing one gets only the difference, e.g. 100000 stored and 80000 in the bank passes
     * -20000.
     */
    private fun obnovitKopilku(c: Context, imya: String, balans: Long) {
        val k = Kopilki.vse(c).firstOrNull { it.imya == imya }
        if (k == null) {
            val id = Kopilki.dobavit(c, imya, 0L, null, "🧾")
            Kopilki.polozhit(c, id, balans)
            return
        }
        if (k.nakopleno != balans) Kopilki.polozhit(c, k.id, balans - k.nakopleno)
    }

    /**
     * The first 16 characters of LocalDateTime are the date, hours and minutes; the T is replaced
     * by a space.
     */
    private fun zapisatStatus(c: Context, s: String) {
        prefs(c).edit().putString("status",
            "${LocalDateTime.now().toString().take(16).replace('T', ' ')}: $s").apply()
    }
}
