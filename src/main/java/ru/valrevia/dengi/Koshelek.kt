package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

/** Кошелёк (счёт) операции: запоминается по ключу описания и типу (расход/доход)
 *  и подставляется снова, если модуль включён (Biznes.vkl). */
object Koshelek {

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    /** Запомненный кошелёк для описания и типа (расход/доход) или null. */
    fun vspomnit(c: Context, poluchatel: String, dohod: Boolean): String? {
        val klyuch = Baza.poluchit(c).klyuchPamyati(poluchatel)
        return db(c).rawQuery(
            "SELECT koshelek FROM koshelek_pamyat WHERE klyuch = ? AND dohod = ?",
            arrayOf(klyuch, if (dohod) "1" else "0"),
        ).use { q -> if (q.moveToFirst()) q.getString(0) else null }
    }

    /** Запомнить кошелёк; слишком короткий ключ не запоминается. */
    fun zapomnit(c: Context, poluchatel: String, dohod: Boolean, koshelek: String) {
        val klyuch = Baza.poluchit(c).klyuchPamyati(poluchatel)
        if (klyuch.length < 2) return
        // A row conflicting on a unique constraint is replaced, so the latest choice wins.
        db(c).insertWithOnConflict(
            "koshelek_pamyat", null,
            ContentValues().apply {
                put("klyuch", klyuch); put("dohod", if (dohod) 1 else 0); put("koshelek", koshelek)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** Если модуль включён — поставить операции запомненный кошелёк. */
    fun prisvoit(c: Context, o: Operaciya) {
        if (!Biznes.vkl(c)) return
        val ran = vspomnit(c, o.opisanie, o.dohod)
        if (ran != null && ran != o.koshelek)
            // Re-reads the stored row and changes only koshelek. Nothing happens if the id is
            // gone.
            Baza.poluchit(c).odna(o.id)?.let { Baza.poluchit(c).izmenit(it.copy(koshelek = ran)) }
    }

    /** Запомнить кошелёк после ручной смены. */
    fun smenil(c: Context, o: Operaciya) = zapomnit(c, o.opisanie, o.dohod, o.koshelek)

    /** Кошелёк из фразы: «ип», «по работе», «для бизнеса» → "ip"; «лично», «для себя» → "lichnoe";
     *  иначе null. */
    fun izFrazy(tekst: String): String? {
        val s = tekst.lowercase().replace('ё', 'е')
        // Letter lookarounds make "ип" a whole word, also for Cyrillic text. A bare "ип" counts
        // only at the end of the phrase. This is checked before "lichnoe", so a phrase with both
        // gives "ip".
        val ip = Regex("(?<![\\p{L}])(для|на|в|по|от) ип(?![\\p{L}])|(?<![\\p{L}])ип(?![\\p{L}])\\s*$|по работе|для бизнеса")
            .containsMatchIn(s)
        if (ip) return "ip"
        val lichnoe = Regex("(?<![\\p{L}])(лично[ея]?|для себя)(?![\\p{L}])").containsMatchIn(s)
        return if (lichnoe) "lichnoe" else null
    }
}
