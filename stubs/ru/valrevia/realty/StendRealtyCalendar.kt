/*
 * ЗАМЕНА сервиса броней RealtyCalendar (realtycalendar.ru) для запусков на этой машине.
 * Небольшой HTTP-сервер на 127.0.0.1 с теми вызовами, что делает RealtyCalendar.kt:
 *   POST /v2/sign_in                          — вход по username/password → auth_token и cookie сессии;
 *   GET  /statistic/finances.json             — брони периода begin_date..end_date по cookie сессии;
 *   GET  /v2/event_calendars                  — брони периода from..to по auth_token (в адресе),
 *                                               X-User-Email/X-User-Token или user_email/user_token;
 *   GET  /v2/apartments?auth_token=           — справочник квартир.
 * Отвечает только из тех броней и квартир, что ему передали (dobavitBron / dobavitKvartiru);
 * логин и пароль сверяет с заданными. Адрес для RealtyCalendar — настройка dengi/realty_adres
 * (по умолчанию https://realtycalendar.ru).
 */
package ru.valrevia.realty

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StendRealtyCalendar(private val login: String, private val parol: String) : Closeable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val broni = ArrayList<JSONObject>()
    private val kvartiry = ArrayList<JSONObject>()
    private val tokeny = HashSet<String>()
    private val sessii = HashSet<String>()

    /** Адрес, который подставляется вместо https://realtycalendar.ru. */
    val adres: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { obrabotat(ex) } finally { ex.close() } }
        server.start()
    }

    /** Бронь в том виде, в каком её отдаёт календарь событий (id, apartment_id, begin_date, end_date, amount, ...). */
    @Synchronized fun dobavitBron(b: JSONObject) { broni += b }

    /** Квартира справочника: id и название. */
    @Synchronized fun dobavitKvartiru(id: String, title: String) {
        kvartiry += JSONObject().put("id", id).put("title", title)
    }

    override fun close() = server.stop(0)

    private fun obrabotat(ex: HttpExchange) {
        val zagolovki = ex.requestHeaders
        val telo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val metod = ex.requestMethod
        val put = ex.requestURI.path
        val param = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (kod, otvet) = when {
            metod == "POST" && put == "/v2/sign_in" -> {
                val o = runCatching { JSONObject(telo) }.getOrNull()
                if (o != null && o.optString("username") == login && o.optString("password") == parol) {
                    val tok = UUID.randomUUID().toString().replace("-", "")
                    val sessiya = UUID.randomUUID().toString().replace("-", "")
                    synchronized(this) { tokeny += tok; sessii += sessiya }
                    ex.responseHeaders.add("Set-Cookie", "_rc_session=$sessiya; path=/; HttpOnly")
                    200 to JSONObject().put("auth_token", tok).put("user", JSONObject().put("email", login)).toString()
                } else 401 to JSONObject().put("error", "Неверный логин или пароль").toString()
            }
            metod == "GET" && put == "/statistic/finances.json" -> {
                val sessiya = zagolovki.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
                    .firstOrNull { it.startsWith("_rc_session=") }?.substringAfter('=')
                if (sessiya == null || synchronized(this) { sessiya !in sessii }) 401 to "{\"error\":\"Нужен вход\"}"
                else 200 to JSONObject().put("event_calendars", zaPeriod(param["begin_date"], param["end_date"])).toString()
            }
            metod == "GET" && put == "/v2/event_calendars" -> {
                val tok = param["auth_token"] ?: param["user_token"] ?: zagolovki.getFirst("X-User-Token")
                val pochta = param["user_email"] ?: zagolovki.getFirst("X-User-Email")
                when {
                    tok == null || synchronized(this) { tok !in tokeny } -> 401 to "{\"error\":\"Неверный ключ\"}"
                    pochta != null && pochta != login -> 401 to "{\"error\":\"Чужая почта\"}"
                    else -> 200 to zaPeriod(param["from"], param["to"]).toString()
                }
            }
            metod == "GET" && put == "/v2/apartments" -> {
                val tok = param["auth_token"]
                if (tok == null || synchronized(this) { tok !in tokeny }) 401 to "{\"error\":\"Неверный ключ\"}"
                else synchronized(this) { 200 to JSONArray(kvartiry).toString() }
            }
            else -> 404 to "{\"error\":\"Нет такого метода\"}"
        }
        val bayty = otvet.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(kod, bayty.size.toLong())
        ex.responseBody.use { it.write(bayty) }
    }

    /** Брони с заездом в периоде ot..po включительно (без границ — все). */
    @Synchronized private fun zaPeriod(ot: String?, po: String?): JSONArray {
        val s = ot?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val e = po?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        return JSONArray(broni.filter { b ->
            val d = runCatching { LocalDate.parse(b.optString("begin_date").take(10)) }.getOrNull()
                ?: return@filter false
            (s == null || !d.isBefore(s)) && (e == null || !d.isAfter(e))
        })
    }
}
