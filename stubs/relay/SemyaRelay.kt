/*
 * STAND-IN for the family-budget relay server (the real one can't be had).
 * A tiny HTTP relay on com.sun.net.httpserver: it keeps, per family code, the messages members
 * POST and hands them to whoever GETs them. It never reads the messages (Semya encrypts them).
 *   POST /semya/<semya>   header X-Ot: <member>; body: one message per line → stored in order
 *   GET  /semya/<semya>?posle=N  → lines "<nomer>\t<member>\t<message>" with nomer > N
 * Everything lives in memory. Run standalone: `SemyaRelay(port).zapustit()`; port 0 = any free.
 * Semya finds it through the pref "relay" (dengi_semya).
 */
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class SemyaRelay(private val port: Int = 0, private val host: String = "127.0.0.1") {
    private class Zapis(val nomer: Long, val ot: String, val soobshchenie: String)

    private val semi = HashMap<String, MutableList<Zapis>>()
    private var schetchik = 0L
    private var server: HttpServer? = null

    /** Адрес для Semya, например http://127.0.0.1:34567 */
    val adres: String get() = "http://$host:${server!!.address.port}"

    fun zapustit(): SemyaRelay {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/semya/") { ex -> try { obrabotat(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun ostanovit() { server?.stop(0); server = null }

    private fun obrabotat(ex: HttpExchange) {
        val semya = ex.requestURI.path.removePrefix("/semya/").trim('/')
        if (semya.isEmpty() || '/' in semya) return otvet(ex, 404, "")
        when (ex.requestMethod) {
            "POST" -> {
                val ot = ex.requestHeaders.getFirst("X-Ot") ?: return otvet(ex, 400, "no X-Ot")
                val stroki = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    .split('\n').filter { it.isNotBlank() }
                val posledniy = synchronized(this) {
                    val spisok = semi.getOrPut(semya) { mutableListOf() }
                    for (s in stroki) spisok += Zapis(++schetchik, ot, s.trim())
                    schetchik
                }
                otvet(ex, 200, posledniy.toString())
            }
            "GET" -> {
                val posle = ex.requestURI.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("posle=") }?.removePrefix("posle=")?.toLongOrNull() ?: 0L
                val tekst = synchronized(this) {
                    semi[semya].orEmpty().filter { it.nomer > posle }
                        .joinToString("\n") { "${it.nomer}\t${it.ot}\t${it.soobshchenie}" }
                }
                otvet(ex, 200, tekst)
            }
            else -> otvet(ex, 405, "")
        }
    }

    private fun otvet(ex: HttpExchange, kod: Int, tekst: String) {
        val b = tekst.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(kod, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
    }
}
