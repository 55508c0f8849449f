/*
 * Signs in to RealtyCalendar with the stored login, downloads bookings one month at a time, parses
 * them into Bron records and passes them to Arenda, Sezon and Proekty. sinhr drives the flow:
 * signIn yields a token and a session cookie, broniZaPeriod tries up to four request methods for
 * each month, and razobrat turns each JSON body into bookings. State lives in two
 * SharedPreferences files. "dengi" holds the service address, and "dengi_rc" holds the
 * credentials, the index of the last working method, the last sync date, the history flag,
 * diagnostics and the status line. zapisat must store a password first, otherwise signIn fails
 * without any network call.
 */
package ru.valrevia.dengi

import android.content.Context
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/** Авто-импорт броней из RealtyCalendar (REST API, вход на веб-кабинет). */
object RealtyCalendar {
    /** Адрес сервиса — настройка realty_adres (prefs dengi); по умолчанию https://realtycalendar.ru. */
    private fun osnova(c: Context): String =
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).getString("realty_adres", null)
            ?: "https://realtycalendar.ru"
    /**
     * The "/v2" suffix is for the token API; the cookie-based /statistic endpoint uses osnova
     * without it.
     */
    private fun adres(c: Context) = osnova(c) + "/v2"

    /**
     * A file separate from "dengi", so zabyt can clear everything here, including status and the
     * saved method index, without touching the service address.
     */
    private fun preferences(c: Context) = c.getSharedPreferences("dengi_rc", Context.MODE_PRIVATE)

    /**
     * Only a stored password counts as configured; a login alone does not.
     */
    fun nastroen(c: Context): Boolean = preferences(c).getString("parol", null) != null
    fun login(c: Context): String = preferences(c).getString("login", "") ?: ""

    fun zapisat(c: Context, login: String, parol: String?) {
        // The login is trimmed before saving.
        val e = preferences(c).edit().putString("login", login.trim())
        // A null or blank password keeps the one already stored, so the login can be changed
        // without typing the password again.
        if (!parol.isNullOrBlank()) e.putString("parol", Shifr.zashifrovat(parol))
        e.apply()
    }

    fun zabyt(c: Context) = preferences(c).edit().clear().apply()
    fun status(c: Context): String = preferences(c).getString("status", "") ?: ""

    /** Тройка: код, тело, cookie (Set-Cookie). -1 — при исключении, в теле имя его класса. */
    private fun httpRequest(metod: String, url: String, telo: String? = null,
                         zagolovki: Map<String, String> = emptyMap()): Triple<Int, String?, String> {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection)
            c.requestMethod = metod
            c.connectTimeout = 20000
            c.readTimeout = 60000
            c.setRequestProperty("Accept", "application/json")
            zagolovki.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (telo != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(telo.toByteArray()) }
            }
            // headerFields contains a null key for the status line, hence the null check. Each
            // Set-Cookie value is cut to its name=value part and joined into one Cookie header,
            // e.g. "a=1; Path=/" and "b=2; HttpOnly" become "a=1; b=2".
            val cookie = c.headerFields.filterKeys { it != null && it.equals("Set-Cookie", true) }
                .values.flatten().joinToString("; ") { it.substringBefore(';') }
            val kod = c.responseCode
            // Non-2xx bodies come from errorStream, which may be null, and then the body in the
            // triple is null.
            val tok = if (kod in 200..299) c.inputStream else c.errorStream
            Triple(kod, tok?.bufferedReader()?.use { it.readText() }, cookie)
        } catch (e: Exception) {
            // Every failure collapses to code -1, which callers treat like any other non-200 code.
            Triple(-1, e.javaClass.simpleName, "")
        }
    }

    /** Тройка: токен, cookie-сессия, ошибка. Токен нужен способу /v2, cookie — способу /statistic. */
    private fun signIn(c: Context): Triple<String?, String, String?> {
        // With no stored password, the function returns an error before making any request.
        val parol = preferences(c).getString("parol", null)?.let(Shifr::rasshifrovat)
            ?: return Triple(null, "", "Введите логин и пароль RealtyCalendar")
        val (kod, tel, kuki) = httpRequest(
            "POST", "${adres(c)}/sign_in",
            JSONObject().put("username", login(c)).put("password", parol).toString()
        )
        // A 200 response counts as a sign-in when it carries a token or a cookie. The token is
        // looked for at the root first, then under "user".
        if (kod == 200 && tel != null) {
            val o = runCatching { JSONObject(tel) }.getOrNull()
            // ключ авторизации может лежать и в корне ответа, и во вложенном user
            var tok = o?.optString("auth_token")?.takeIf { it.isNotEmpty() }
            if (tok == null) tok = o?.optJSONObject("user")?.optString("auth_token")?.takeIf { it.isNotEmpty() }
            val oshibka = if (tok == null && kuki.isEmpty()) "RealtyCalendar не выдал ключ после входа" else null
            return Triple(tok, kuki, oshibka)
        }
        val prichina = when (kod) {
            401, 422 -> "RealtyCalendar не принял логин или пароль (код $kod)"
            else -> "RealtyCalendar ответил $kod при входе"
        }
        // The body is added with whitespace collapsed and cut to 120 characters. The same text is
        // logged and returned as the error.
        val tekst = prichina + if (tel != null) ": " + tel.replace(Regex("\\s+"), " ").take(120) else ""
        Otladka.neRazobrano(c, "realty-вход", tekst)
        return Triple(null, "", tekst)
    }

    /** Брони за период. Перебирает способы получения; рабочий способ запоминается
     *  и в следующий раз пробуется первым. Пара: тело ответа или null, описание ошибок. */
    private fun broniZaPeriod(c: Context, tok: String?, kuki: String,
                              ot: LocalDate, doVkl: LocalDate): Pair<String?, String> {
        // The token is URL-encoded for the query-string methods; the header method sends the raw
        // token.
        val tokUrl = tok?.let { URLEncoder.encode(it, "UTF-8") }
        val uemail = URLEncoder.encode(login(c), "UTF-8")
        // способ 0 — /statistic по cookie веб-сессии
        val statistic = { if (kuki.isEmpty()) Triple(0, "нет cookie", "")
                          else httpRequest(
                              "GET", "${osnova(c)}/statistic/finances.json?begin_date=$ot&end_date=$doVkl", null,
                              mapOf("Cookie" to kuki)
                          ) }
        // способ 1 — /v2 с auth_token в URL
        val tokInUrl = { if (tokUrl == null) Triple(0, "нет токена", "")
                         else httpRequest("GET", "${adres(c)}/event_calendars?auth_token=$tokUrl&from=$ot&to=$doVkl") }
        // способ 2 — /v2 с токеном в заголовках
        val v2Headers = { if (tok == null) Triple(0, "нет токена", "")
                         else httpRequest("GET", "${adres(c)}/event_calendars?from=$ot&to=$doVkl",
                                          null, mapOf("X-User-Email" to login(c), "X-User-Token" to tok)) }
        // способ 3 — /v2 с почтой и токеном в URL
        val query = { if (tokUrl == null) Triple(0, "нет токена", "")
                         else httpRequest("GET", "${adres(c)}/event_calendars?user_email=$uemail&user_token=$tokUrl&from=$ot&to=$doVkl") }
        // The position in this list is the index saved as "sposob", so reordering it changes what
        // a stored index means.
        val spos = listOf(statistic, tokInUrl, v2Headers, query)
        // начинаем со способа, сработавшего в прошлый раз
        val start = preferences(c).getInt("sposob", 0).coerceIn(0, spos.size - 1)
        val oshibki = mutableListOf<String>()
        // The saved method comes first, then the rest in list order; e.g. start 2 gives the order
        // 2, 0, 1, 3.
        for (i in listOf(start) + spos.indices.filter { it != start }) {
            // A method that lacks its token or cookie returns code 0 without a request, so it is
            // only recorded as an error.
            val (kod, tel, _) = spos[i]()
            // The body must not start with "<", so an HTML page (such as a login form) served with
            // 200 is not taken for data.
            if (kod == 200 && tel != null && !tel.trimStart().startsWith("<")) {
                preferences(c).edit().putInt("sposob", i).apply()
                return Pair(tel, "")
            }
            // Each failed method adds its code and the first 80 characters of its body to the
            // error text.
            oshibki += "способ $i: $kod " + (tel ?: "").replace(Regex("\\s+"), " ").take(80)
        }
        return Pair(null, oshibki.joinToString(" | "))
    }

    /** Разбор JSON в брони. Пустой список, если формат чужой. */
    fun razobrat(json: String, nazvaniya: Map<String, String>): List<Bron> {
        // event_calendars — массив в корне или {"event_calendars":[...]}
        val spisok = runCatching { JSONArray(json) }.getOrNull()
            ?: runCatching { JSONObject(json).optJSONArray("event_calendars") }.getOrNull()
            ?: return emptyList<Bron>()

        // An entry is skipped if it is not an object, its status mentions cancel/delet/отмен, a
        // date will not parse, check-out is not after check-in, or the amount is not positive.
        return (0 until spisok.length()).mapNotNull { i ->
            val e = spisok.optJSONObject(i) ?: return@mapNotNull null
            val status = e.optString("status").lowercase()
            if (status.contains("cancel") || status.contains("delet") || status.contains("отмен")) return@mapNotNull null

            // объект: realty_id, иначе apartment_id
            val obekt = e.optString("realty_id").ifEmpty { e.optString("apartment_id") }
                .takeIf { it != "null" }.orEmpty()
            // The name comes from apartment_title, then realty_title, then the apartments
            // directory, and finally "Квартира " plus the id.
            val nazvanie = e.optString("apartment_title").ifEmpty { e.optString("realty_title") }
                .ifEmpty { nazvaniya[obekt].orEmpty() }
                .ifEmpty { "Квартира $obekt" }.trim()
            val zaezd = data(e.optString("begin_date").ifEmpty { e.optString("check_in") }) ?: return@mapNotNull null
            val vyezd = data(e.optString("end_date").ifEmpty { e.optString("check_out") }) ?: return@mapNotNull null
            // The amount is converted to kopecks, e.g. "1234,5" gives 123450. Unparsable text
            // gives 0, and such a booking is then dropped.
            val summa = runCatching {
                BigDecimal(e.optString("amount", "0").ifEmpty { "0" }.replace(',', '.'))
                    .movePointRight(2).toLong()
            }.getOrDefault(0L)
            if (!vyezd.isAfter(zaezd) || summa <= 0) return@mapNotNull null

            // The first non-empty id among these keys becomes the key "rc:<id>". Without one the
            // key is empty, and sinhr then deduplicates by a composite key.
            val nomer = listOf("id", "event_calendar_id", "event_id", "booking_id")
                .map { e.optString(it) }.firstOrNull { it.isNotEmpty() && it != "null" }
            // комиссия площадки в копейках, не меньше нуля; при ошибке разбора — 0
            val komis = runCatching {
                BigDecimal(e.optString("platform_tax", "0").ifEmpty { "0" }.replace(',', '.'))
                    .movePointRight(2).toLong().coerceAtLeast(0)
            }.getOrDefault(0L)
            // With no channel field but a positive commission, the name "площадка" is used. The
            // result is capped at 40 characters.
            val ploshchadka = ploshchadkaBroni(e).ifEmpty { if (komis > 0) "площадка" else "" }.take(40)
            Bron(0, nazvanie, zaezd, vyezd, summa, ploshchadka, "",
                 if (nomer != null) "rc:$nomer" else "", komis, obekt)
        }
    }

    /** Площадка (канал) брони или пустая строка. */
    fun ploshchadkaBroni(e: JSONObject): String {
        // значение может быть строкой или объектом с title/name
        for (k in listOf("source", "booking_origin", "booking_origin_title",
                         "origin", "source_title", "channel", "ota")) {
            // opt gives null for a missing key. A JSON null turns into the text "null", which the
            // next check rejects. The first usable key in the list order wins.
            val v = e.opt(k) ?: continue
            val s = if (v is JSONObject) v.optString("title").ifEmpty { v.optString("name") } else v.toString()
            if (s.isNotBlank() && s != "null") return s
        }
        return ""
    }

    /**
     * Reports the diagnostics that sinhr saved; "—" appears until the first successful sync.
     */
    fun polya(c: Context): String =
        "поля брони: " + preferences(c).getString("polya", "—") +
        "; площадки: " + preferences(c).getString("ploshchadki", "—")

    /** Дата из строки: "yyyy-MM-dd" в первых 10 символах, иначе разбор через Import. */
    private fun data(s: String): LocalDate? {
        // Taking 10 characters lets the date part of an ISO timestamp parse on its own.
        runCatching { LocalDate.parse(s.take(10)) }.getOrNull()?.let { return it }
        // As a fallback, the first 16 characters go to Import.data, and only the first element of
        // its result is used.
        return Import.data(s.take(16))?.first
    }

    /** Берет брони от года назад до 120 дней вперёд. Возвращает отчет и пишет его в статус. */
    fun sinhr(c: Context): String {
        // A sign-in error becomes the report directly, and the fetch block is skipped.
        val (tok, kuki, oshibka0) = signIn(c)
        val otchet = oshibka0 ?: run {
            val ekr = tok?.let { URLEncoder.encode(it, "UTF-8") }     // токен, закодированный для URL

            // год назад (при накопленной истории — 31 день до прошлой синхронизации) — 120 дней вперёд
            val ot = if (preferences(c).getBoolean("istoriya_12", false)) {
                val posl = preferences(c).getString("posl", null)?.let { java.time.LocalDate.parse(it) }
                posl?.minusDays(31) ?: java.time.LocalDate.now().minusYears(1)
            } else java.time.LocalDate.now().minusYears(1).withDayOfMonth(1)
            val doVkl = java.time.LocalDate.now().plusDays(120)
            // The first period starts at ot, even in mid-month; every later one starts on the 1st.
            // Each period ends at its month's last day or at doVkl, whichever is earlier.
            val periody = generateSequence(ot) { it.plusMonths(1).withDayOfMonth(1) }
                .takeWhile { !it.isAfter(doVkl) }
                .map { n -> n to minOf(n.plusMonths(1).withDayOfMonth(1).minusDays(1), doVkl) }
                .toList()

            val otvet = mutableListOf<String>(); var otkazPeriody = ""
            // otkazPeriody keeps only the error text of the last month that failed.
            for ((n, k) in periody) {
                val (tel, oshibka) = broniZaPeriod(c, tok, kuki, n, k)
                if (tel != null) otvet += tel else otkazPeriody = oshibka
            }
            // The history flag is set only when every month returned data.
            if (otvet.size == periody.size) preferences(c).edit().putBoolean("istoriya_12", true).apply()
            // The first body is used for the apartments directory and the diagnostics. If no month
            // returned data, the run ends with a logged report.
            val tel = otvet.firstOrNull()
                ?: return@run ("RealtyCalendar не отдал брони ни одним способом: $otkazPeriody"
                    .also { Otladka.neRazobrano(c, "realty", it) })

            // справочник квартир: apartment_id → название
            val root = runCatching { JSONObject(tel) }.getOrNull()
            // If the first body has no "apartments" array, a separate /apartments request is made
            // with the token. With no token, the directory stays empty.
            val spis = root?.optJSONArray("apartments")
                ?: ekr?.let { kod ->
                    httpRequest("GET", "${adres(c)}/apartments?auth_token=$kod").second?.let { telo ->
                        // JSON-массив напрямую или {"apartments":[...]}
                        runCatching { JSONArray(telo) }.getOrNull()
                            ?: runCatching { JSONObject(telo).optJSONArray("apartments") }.getOrNull()
                    }
                }
            // Ids are taken from apartment_id, then id. The name falls back from title to
            // title_or_address to address. For a repeated id, the last entry wins.
            val nazvaniya = spis?.let { arr ->
                (0 until arr.length()).associate { i ->
                    val o = arr.getJSONObject(i)
                    val nomer = o.optString("apartment_id").ifEmpty { o.optString("id") }
                    nomer to o.optString("title").ifEmpty { o.optString("title_or_address") }
                        .ifEmpty { o.optString("address") }
                }
            } ?: emptyMap()
            val bronyAll = otvet.flatMap { razobrat(it, nazvaniya) }
            // distinctBy keeps the first occurrence. Bookings without a key are matched on object,
            // dates and amount.
            val brony = bronyAll.distinctBy { it.klyuch.ifEmpty { "${it.obyekt}|${it.zaezd}|${it.vyezd}|${it.summa}" } }
            // Any failure here is ignored. The sorted field names of the first event are saved as
            // "polya" and shown by polya.
            runCatching {
                // поля первой брони — для диагностики
                val pervaya = JSONObject(tel).optJSONArray("event_calendars")?.optJSONObject(0)
                if (pervaya != null) {
                    preferences(c).edit()
                        .putString("polya", pervaya.keys().asSequence().toList().sorted().joinToString(","))
                        .apply()
                }
            }

            // Counts bookings per channel, with "—" for an empty channel, e.g. "a=3, —=1".
            val ploshchadki = brony.groupingBy { it.ploshchadka.ifEmpty { "—" } }.eachCount()
                .entries.joinToString(", ") { "${it.key}=${it.value}" }
            preferences(c).edit().putString("ploshchadki", ploshchadki).apply()

            // The steps run in this order: save, remove cancelled bookings, remove duplicates,
            // seasons, project setup, then payments.
            val novye = Arenda.zapisat(c, brony)
            // отменённые убираем только если пришли все месяцы: при частичном ответе
            // отсутствие брони ещё не значит, что она отменена
            val otmenky = if (otvet.size == periody.size)
                // Only keys with the "rc:" prefix are passed as the set of bookings still present
                // over ot..doVkl.
                Arenda.ubratOtmenennye(c, ot, doVkl, brony.map { it.klyuch }
                    .filter { it.startsWith("rc:") }.toSet())
            else 0
            val dvojniki = Arenda.ubratDvoyniki(c)
            Sezon.zapisat(c, Sezon.izSpiska(Arenda.vse(c)))
            // корневой проект квартир + квартиры из справочника
            val kvartiraProekt = Proekty.vse(c).firstOrNull { it.tip == "kvartira" && it.roditel.isEmpty() }
            val roditelUid = Arenda.sozdatProekt(c, kvartiraProekt?.uid, nazvaniya)
            val kvartirVProekte = Proekty.vse(c).count { it.roditel == roditelUid }
            val oplaty = Arenda.primenit(c)
            // posl is saved only after at least one month arrived, and it moves the start of the
            // next run's range.
            preferences(c).edit().putString("posl", java.time.LocalDate.now().toString()).apply()
            "Броней получено ${brony.size} за ${otvet.size} из ${periody.size} мес. " +
                "(новых $novye, убрано отменённых $otmenky, двойников $dvojniki), " +
                "квартир в проекте $kvartirVProekte, найдено оплат $oplaty" +
                if (otkazPeriody.isNotEmpty()) ". Часть месяцев не пришла: ${otkazPeriody.take(120)}" else ""
        }
        // The status is written on every path, errors included, prefixed with the current time as
        // "yyyy-MM-dd HH:mm".
        preferences(c).edit()
            .putString("status", LocalDateTime.now().toString().take(16).replace('T', ' ') + ": " + otchet)
            .apply()
        return otchet
    }
}
