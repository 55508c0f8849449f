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

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StendRealtyCalendar(private val login: String, private val parol: String) : Closeable {

    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val broni = ArrayList<JSONObject>()
    private val kvartiry = ArrayList<JSONObject>()
    private val tokeny = HashSet<String>()
    private val sessii = HashSet<String>()

    /** Адрес, который подставляется вместо https://realtycalendar.ru. */
    val adres: String get() = "http://127.0.0.1:${server.localPort}"

    /** Сколько запросов пришло по каждому пути — видно, каким способом брони забирали. */
    val zaprosy = java.util.concurrent.ConcurrentHashMap<String, Int>()

    init {
        Thread {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                Thread { s.use { obrabotat(it) } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    /** Бронь в том виде, в каком её отдаёт календарь событий (id, apartment_id, begin_date, end_date, amount, ...). */
    @Synchronized fun dobavitBron(b: JSONObject) { broni += b }

    /** Квартира справочника: id и название. */
    @Synchronized fun dobavitKvartiru(id: String, title: String) {
        kvartiry += JSONObject().put("id", id).put("title", title)
    }

    override fun close() = server.close()

    private fun obrabotat(s: Socket) {
        val vhod = s.getInputStream()
        val pervaya = stroka(vhod) ?: return
        val zagolovki = HashMap<String, String>()
        while (true) {
            val l = stroka(vhod) ?: break
            if (l.isEmpty()) break
            zagolovki[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
        }
        val dlina = zagolovki["content-length"]?.toIntOrNull() ?: 0
        val telo = String(vhod.readNBytes(dlina), Charsets.UTF_8)
        val chasti = pervaya.split(' ')
        val metod = chasti.getOrElse(0) { "GET" }
        val cel = chasti.getOrElse(1) { "/" }
        val put = cel.substringBefore('?')
        zaprosy.merge(put, 1, Int::plus)
        val param = cel.substringAfter('?', "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        var kuki: String? = null
        val (kod, otvet) = when {
            metod == "POST" && put == "/v2/sign_in" -> {
                val o = runCatching { JSONObject(telo) }.getOrNull()
                if (o != null && o.optString("username") == login && o.optString("password") == parol) {
                    val tok = UUID.randomUUID().toString().replace("-", "")
                    val sessiya = UUID.randomUUID().toString().replace("-", "")
                    synchronized(this) { tokeny += tok; sessii += sessiya }
                    kuki = "_rc_session=$sessiya; path=/; HttpOnly"
                    200 to JSONObject().put("auth_token", tok).put("user", JSONObject().put("email", login)).toString()
                } else 401 to JSONObject().put("error", "Неверный логин или пароль").toString()
            }
            metod == "GET" && put == "/statistic/finances.json" -> {
                val sessiya = zagolovki["cookie"].orEmpty().split(';').map { it.trim() }
                    .firstOrNull { it.startsWith("_rc_session=") }?.substringAfter('=')
                if (sessiya == null || synchronized(this) { sessiya !in sessii }) 401 to "{\"error\":\"Нужен вход\"}"
                else 200 to JSONObject().put("event_calendars", zaPeriod(param["begin_date"], param["end_date"])).toString()
            }
            metod == "GET" && put == "/v2/event_calendars" -> {
                val tok = param["auth_token"] ?: param["user_token"] ?: zagolovki["x-user-token"]
                val pochta = param["user_email"] ?: zagolovki["x-user-email"]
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
        val out = s.getOutputStream()
        out.write(("HTTP/1.1 $kod X\r\nContent-Type: application/json; charset=utf-8\r\n" +
            (kuki?.let { "Set-Cookie: $it\r\n" } ?: "") +
            "Content-Length: ${bayty.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(bayty)
        out.flush()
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

    /** Строка заголовка до CRLF (байтами, чтобы тело потом читалось ровно по Content-Length). */
    private fun stroka(vhod: java.io.InputStream): String? {
        val buf = java.io.ByteArrayOutputStream()
        while (true) {
            val b = vhod.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("UTF-8")
            if (b == '\n'.code) break
            if (b != '\r'.code) buf.write(b)
        }
        return buf.toString("UTF-8")
    }
}
