/*
 * ЗАМЕНА API Т-Бизнеса (business.tbank.ru/openapi) для запусков на этой машине.
 * Небольшой HTTP-сервер на 127.0.0.1: отдаёт список счетов (/api/v4/bank-accounts) и выписку
 * счёта страницами с курсором (/api/v1/statement), как их читает TBiznes. Отвечает только из тех
 * счетов и операций, что ему передали (dobavitSchet / dobavitOperaciyu); токен сверяет с заданным.
 * Адрес для TBiznes — настройка dengi_tbiznes/adres (по умолчанию — адрес банка).
 */
package ru.valrevia.tbiznes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class StendTBiznesa(private val token: String) : Closeable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val scheta = ArrayList<JSONObject>()
    private val operacii = LinkedHashMap<String, MutableList<JSONObject>>()

    /** Адрес, который подставляется вместо https://business.tbank.ru/openapi. */
    val adres: String get() = "http://127.0.0.1:${server.address.port}/openapi"

    init {
        server.createContext("/") { ex -> try { obrabotat(ex) } finally { ex.close() } }
        server.start()
    }

    /** Счёт в том виде, в каком его отдаёт список счетов (accountNumber, name, accountType, balance, status). */
    @Synchronized fun dobavitSchet(schet: JSONObject) { scheta += schet }

    /** Операция счёта в том виде, в каком она приходит в выписке (operationDate, accountAmount, ...). */
    @Synchronized fun dobavitOperaciyu(nomerScheta: String, op: JSONObject) {
        operacii.getOrPut(nomerScheta) { ArrayList() } += op
    }

    override fun close() = server.stop(0)

    private fun obrabotat(ex: HttpExchange) {
        val put = ex.requestURI.path.removePrefix("/openapi")
        val param = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (kod, telo) = when {
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" ->
                401 to JSONObject().put("errorMessage", "Неверный токен").toString()
            put == "/api/v4/bank-accounts" -> synchronized(this) { 200 to JSONArray(scheta).toString() }
            put == "/api/v1/statement" -> vypiska(param)
            else -> 404 to JSONObject().put("errorMessage", "Нет такого метода").toString()
        }
        val bayty = telo.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(kod, bayty.size.toLong())
        ex.responseBody.use { it.write(bayty) }
    }

    /** Страница выписки: операции счёта с даты from, по статусу, limit штук начиная с курсора. */
    @Synchronized private fun vypiska(p: Map<String, String>): Pair<Int, String> {
        val nomer = p["accountNumber"].orEmpty()
        if (scheta.none { it.optString("accountNumber") == nomer })
            return 404 to JSONObject().put("errorMessage", "Счёт не найден").toString()
        val from = p["from"]?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            ?: return 400 to JSONObject().put("errorMessage", "Нужен параметр from").toString()
        val limit = p["limit"]?.toIntOrNull()?.coerceIn(1, 5000) ?: 1000
        val status = p["operationStatus"]
        val vse = (operacii[nomer] ?: emptyList<JSONObject>())
            .filter { op -> runCatching { !OffsetDateTime.parse(op.getString("operationDate")).isBefore(from) }.getOrDefault(false) }
            .filter { status == null || it.optString("operationStatus", "Transaction") == status }
            .sortedBy { OffsetDateTime.parse(it.getString("operationDate")) }
        val s = p["cursor"]?.toIntOrNull() ?: 0
        val stranica = vse.drop(s).take(limit)
        val dalshe = if (s + limit < vse.size) (s + limit).toString() else null
        return 200 to JSONObject()
            .put("operations", JSONArray(stranica))
            .put("nextCursor", dalshe ?: JSONObject.NULL)
            .toString()
    }
}
