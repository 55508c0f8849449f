/*
 * Moves data between the personal-finance app and a business app through ContentResolver.call on
 * content-provider bridges, passing JSON strings in a Bundle. In the outgoing direction, otmetit
 * waits a moment and then calls peredat, which sends operations changed since a stored watermark
 * and moves the watermark forward only when the bridge answers ok. proektyVDengi, on the business
 * side, sends projects and project rules. The receiving app handles them in prinyatProekty, which
 * upserts projects, replaces project rules and applies them. prinyat upserts incoming operations
 * keyed by uid. vJson and izJson define the operation JSON that both directions share.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

// Мост между учётом и бизнес-приложением через вызовы контент-провайдеров.
//
// Бизнес → учёт: операции кошелька ИП и операции с проектом.
// Учёт → бизнес: проекты и правила проектов.
object Peredacha {

    /**
     * Holds peredano_do, the highest izmeneno value already handed over, which peredat reads and
     * advances.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)
    private val MOST_BIZNESA: Uri by lazy { Uri.parse("content://ru.valrevia.biznes.most") }

    @Volatile
    private var zhdem = false

    /** Через 3 секунды передаёт операции в бизнес-приложение, если оно установлено. */
    fun otmetit(c: Context) {
        // Пока одна передача ждёт, повторные вызовы ничего не делают.
        if (zhdem || Prilozhenie.etoBiznes(c) || Prilozhenie.vnutri(c)) return
        // The flag is set before the thread starts, so calls in the next 3 seconds are skipped. It
        // is cleared before the transfer, so a call made during a transfer schedules another one.
        zhdem = true
        Thread {
            try { Thread.sleep(3000) } catch (_: InterruptedException) {}
            zhdem = false
            try { if (Prilozhenie.biznesEst(c)) peredat(c) } catch (_: Throwable) {}
        }.start()
    }

    /** Операции кошелька ИП или с проектом, изменённые после последней передачи.
     *  Возвращает число принятых; 0 — передавать нечего или мост не ответил. */
    fun peredat(c: Context): Int {
        val p = prefs(c)
        // The stored default is 0, so the first transfer sends every matching operation.
        var do_ = p.getLong("peredano_do", 0)
        val db = Baza.poluchit(c).readableDatabase
        val posleStarogo = ArrayList<Operaciya>()

        db.rawQuery(
            "SELECT id, izmeneno FROM operacii WHERE izmeneno > ? AND (koshelek = 'ip' OR proekt != '')",
            arrayOf(do_.toString())
        ).use { kursor ->
            while (kursor.moveToNext()) {
                // Each row is re-read in full by id. A null from odna skips the operation, but the
                // watermark still moves past it.
                Baza.poluchit(c).odna(kursor.getLong(0))?.let(posleStarogo::add)
                // For example, with 100 stored and matching rows at 120 and 150, the watermark
                // becomes 150.
                do_ = maxOf(do_, kursor.getLong(1))
            }
        }

        // Nothing to send, so no call is made and the watermark stays as it is.
        if (posleStarogo.isEmpty()) return 0

        // A null reply returns 0 and leaves the watermark unchanged, so the same operations go out
        // again next time.
        val ans = c.contentResolver.call(
            MOST_BIZNESA, "operacii", null,
            Bundle().apply {
                putString("json", JSONArray(posleStarogo.map(Peredacha::vJson)).toString())
            }
        ) ?: return 0

        // Without ok, the watermark is not saved and the batch is resent later, while prinyato is
        // still returned.
        if (ans.getBoolean("ok"))
            p.edit().putLong("peredano_do", do_).apply()

        return ans.getInt("prinyato")
    }

    /** Бизнес: проекты и правила проектов — в учёт. */
    fun proektyVDengi(c: Context) {
        // Runs only inside the business app, and only when the personal-finance app is installed.
        if (!(Prilozhenie.etoBiznes(c) && Prilozhenie.dengiEst(c))) return
        Thread {
            try {
                val proekty = Proekty.vse(c, true).map { p ->
                    JSONObject()
                        .put("uid", p.uid).put("imya", p.imya).put("emoji", p.emoji)
                        .put("tip", p.tip).put("roditel", p.roditel)
                        .put("koshelek", p.koshelek).put("nastroyki", p.nastroyki.toString())
                        .put("zakryt", p.zakryt)
                }
                // Only rules whose action is "proekt" are sent, matching what prinyatProekty
                // replaces on the other side.
                val pravila = Pravila.vse(c).filter { it.deystvie == "proekt" }
                    .map { pr -> JSONObject()
                        .put("soderzhit", pr.soderzhit)
                        .put("tolko_rashod", pr.tolkoRashod)
                        .put("znachenie", pr.znachenie) }
                // The reply is ignored, so the sender never learns how many rules were accepted.
                c.contentResolver.call(
                    Uri.parse("content://ru.valrevia.dengi.most"), "proekty", null,
                    Bundle().apply {
                        putString("json", JSONObject()
                            .put("proekty", JSONArray(proekty))
                            .put("pravila", JSONArray(pravila)).toString())
                    })
            } catch (_: Throwable) { // ошибки моста не роняют приложение
            }
        }.start()
    }

    /** Учёт: принимает проекты и правила проектов и применяет правила к операциям
     *  без проекта за последние три месяца. Возвращает число правил. */
    fun prinyatProekty(c: Context, json: String): Int {
        val jo = JSONObject(json)
        val db = Baza.poluchit(c).writableDatabase

        val proekty = jo.getJSONArray("proekty")
        for (i in 0 until proekty.length()) {
            val p = proekty.getJSONObject(i)
            // An existing row is updated and keeps its sozdan; a new row gets today's date.
            val znach = ContentValues().apply {
                // uid and imya are required, and getString throws if either is missing; the other
                // fields fall back to defaults.
                put("uid", p.getString("uid")); put("imya", p.getString("imya"))
                put("emoji", p.optString("emoji", "📦")); put("tip", p.optString("tip", "drugoe"))
                put("roditel", p.optString("roditel")); put("koshelek", p.optString("koshelek", "lichnoe"))
                put("nastroyki", p.optString("nastroyki", "{}"))
                put("zakryt", if (p.optBoolean("zakryt")) 1 else 0)
            }
            if (db.update("proekty", znach, "uid = ?", arrayOf(p.getString("uid"))) == 0)
                db.insertWithOnConflict("proekty", null, znach.apply {
                    put("sozdan", LocalDate.now().toString()) }, SQLiteDatabase.CONFLICT_REPLACE)
        }

        val prinyatye = ArrayList<Pravilo>().apply {
            // Every existing project rule is deleted first, so the incoming set replaces the old
            // one, and an empty array leaves none.
            db.delete("pravila", "deystvie = 'proekt'", null)
        }
        val pravila = jo.getJSONArray("pravila")
        for (i in 0 until pravila.length()) {
            val pr = pravila.getJSONObject(i)
            // The rule is built with 0 in its first field and then copied with the value
            // Pravila.dobavit returns in that place.
            prinyatye.add(Pravilo(
                0, pr.getString("soderzhit"), pr.optBoolean("tolko_rashod"),
                false, "proekt", pr.getString("znachenie"),
            ).let { it.copy(Pravila.dobavit(c, it)) })
        }

        // Новые правила — к операциям без проекта за три месяца.
        val segodnya = LocalDate.now()
        // Only the newly accepted rules are passed to primenit, and only operations with an empty
        // proekt are touched.
        Baza.poluchit(c).zaDniKromeSkrytyh(segodnya.minusMonths(3), segodnya).filter { it.proekt.isEmpty() }
            .forEach { op -> Pravila.primenit(c, op, prinyatye) }

        // Change listeners are notified here even when no projects or rules arrived, unlike in
        // prinyat.
        Izmeneniya.otmetit()
        return prinyatye.size
    }

    /**
     * A null vremya is written as "", which izJson turns back into null.
     */
    fun vJson(o: Operaciya): JSONObject = JSONObject()
        .put("uid", o.uid).put("summa", o.summa).put("dohod", o.dohod)
        .put("kategoriya", o.kategoriya).put("opisanie", o.opisanie)
        .put("den", o.den.toString()).put("vremya", o.vremya ?: "").put("istochnik", o.istochnik)
        .put("bank", o.bank).put("karta", o.karta).put("sostoyanie", o.sostoyanie)
        .put("syroe", o.syroe).put("koshelek", o.koshelek).put("proekt", o.proekt)

    /**
     * summa, dohod, kategoriya, den and uid are required and throw when absent. The other fields
     * get defaults, and id is never read.
     */
    fun izJson(j: JSONObject): Operaciya = Operaciya(
        summa = j.getLong("summa"),
        dohod = j.getBoolean("dohod"),
        kategoriya = j.getString("kategoriya"),
        opisanie = j.optString("opisanie"),
        den = LocalDate.parse(j.getString("den")),
        vremya = j.optString("vremya").ifEmpty { null },
        istochnik = j.optString("istochnik", "peredano"),
        bank = j.optString("bank"),
        karta = j.optString("karta"),
        sostoyanie = j.optString("sostoyanie", "ok"),
        syroe = j.optString("syroe"),
        uid = j.getString("uid"),
        koshelek = j.optString("koshelek", "lichnoe"),
        proekt = j.optString("proekt"),
    )

    /** Учёт: операции бизнеса. uid — ключ: переданное обновит ту же строку,
     *  а не размножит. Возвращает число принятых. */
    fun prinyat(c: Context, json: String): Int {
        val db = Baza.poluchit(c)
        var soxraneno = 0
        val massiv = JSONArray(json)
        for (i in 0 until massiv.length()) {
            val j = massiv.getJSONObject(i)
            val o = izJson(j)
            // Rows with no uid or a sum of zero or less are skipped and not counted.
            if (o.uid.isEmpty() || o.summa <= 0) continue
            val tam = db.poUid(o.uid)
            // An existing row keeps its local id and is overwritten with the incoming fields.
            if (tam == null) db.dobavit(o) else db.izmenit(o.copy(id = tam.id))
            soxraneno++
        }
        // Listeners are notified only when at least one operation was saved.
        if (soxraneno > 0) Izmeneniya.otmetit()
        return soxraneno
    }
}
