/*
 * ЗАМЕНА API Т-Бизнеса (business.tbank.ru/openapi) для запусков на этой машине.
 * Небольшой HTTP-сервер на 127.0.0.1: отдаёт список счетов (/api/v4/bank-accounts) и выписку
 * счёта страницами с курсором (/api/v1/statement), как их читает TBiznes. Отвечает только из тех
 * счетов и операций, что ему передали (dobavitSchet / dobavitOperaciyu); токен сверяет с заданным.
 * Адрес для TBiznes — настройка dengi_tbiznes/adres (по умолчанию — адрес банка).
 */
package ru.valrevia.tbiznes

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class StendTBiznesa(private val token: String) : Closeable {

    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val scheta = ArrayList<JSONObject>()
    private val operacii = LinkedHashMap<String, MutableList<JSONObject>>()

    /** Адрес, который подставляется вместо https://business.tbank.ru/openapi. */
    val adres: String get() = "http://127.0.0.1:${server.localPort}/openapi"

    init {
        Thread {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                Thread { s.use { obrabotat(it) } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    /** Счёт в том виде, в каком его отдаёт список счетов (accountNumber, name, accountType, balance, status). */
    @Synchronized fun dobavitSchet(schet: JSONObject) { scheta += schet }

    /** Операция счёта в том виде, в каком она приходит в выписке (operationDate, accountAmount, ...). */
    @Synchronized fun dobavitOperaciyu(nomerScheta: String, op: JSONObject) {
        operacii.getOrPut(nomerScheta) { ArrayList() } += op
    }

    override fun close() = server.close()

    private fun obrabotat(s: Socket) {
        val vhod = s.getInputStream().bufferedReader(Charsets.UTF_8)
        val pervaya = vhod.readLine() ?: return
        val zagolovki = HashMap<String, String>()
        while (true) {
            val l = vhod.readLine() ?: break
            if (l.isEmpty()) break
            zagolovki[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
        }
        val cel = pervaya.split(' ').getOrElse(1) { "/" }
        val put = cel.substringBefore('?').removePrefix("/openapi")
        val param = cel.substringAfter('?', "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (kod, telo) = when {
            zagolovki["authorization"] != "Bearer $token" ->
                401 to JSONObject().put("errorMessage", "Неверный токен").toString()
            put == "/api/v4/bank-accounts" -> synchronized(this) { 200 to JSONArray(scheta).toString() }
            put == "/api/v1/statement" -> vypiska(param)
            else -> 404 to JSONObject().put("errorMessage", "Нет такого метода").toString()
        }
        val bayty = telo.toByteArray(Charsets.UTF_8)
        val out = s.getOutputStream()
        out.write(("HTTP/1.1 $kod X\r\nContent-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bayty.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(bayty)
        out.flush()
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
