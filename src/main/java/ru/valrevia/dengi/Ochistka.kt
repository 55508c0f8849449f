package ru.valrevia.dengi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Очистка данных «с нуля» с резервной копией и откатом. */
object Ochistka {

    /** Таблицы — уровень А: только операции (и скрытые/проверьте), журнал загрузок, правила. */
    val TABLICY_A = listOf("operacii", "importy", "pravila")

    /** Уровень Б — всё, кроме настроек: операции, брони, чеки, почта, сезон, копилки, долги. */
    val TABLICY_B = TABLICY_A + listOf(
        "pamyat", "koshelek_pamyat", "gruppy_pamyat",
        "podpiski", "kopilki", "chellendzhi", "vygoda", "vozvraty", "shtrafy", "dolgi",
        "poezdki", "poezdka_traty", "riski_sobytiya", "sezon", "smeny",
        "cheki", "broni", "dokumenty", "zapravki", "pochta", "otchety_kontragentov"
    )

    /** Таблицы, которые добавляет только уровень В. */
    val TABLICY_NASTROEK = listOf(
        "proekty", "karty", "obyazatelstva", "keshbek", "kontragenty",
        "napominaniya", "ostatki_zhurnal"
    )

    val TABLICY_V = TABLICY_B + TABLICY_NASTROEK

    /** Таблицы, которые удаляет режим. */
    fun tablicy(r: Rezhim): List<String> = when (r) {
        Rezhim.OPERACII -> TABLICY_A
        Rezhim.KROME_NASTROEK -> TABLICY_B
        Rezhim.VSYO -> TABLICY_V
    }

    /** Файлы с настройками; перед очисткой сохраняются в JSON (t: тип, v: значение). */
    val FAYLY_NASTROEK = listOf(
        "dengi", "dengi_ii", "dengi_limity", "dengi_otladka", "dengi_pochta", "dengi_rc",
        "dengi_semya", "dengi_sezon", "dengi_smysl", "dengi_taksi", "dengi_tbiznes",
        "kody_dostupa", "dengi_ostatki"
    )

    // Эти файлы и ключи не удаляет ни один режим
    private val NE_TROGAT_FAYLY = setOf("kody_dostupa", "dengi_ii", "dengi_smysl")
    private val NE_TROGAT_KLYUCHI = setOf(
        "pervyy_zapusk", "semya_premium_do", "oplacheno", "drug_kod", "drug_voshel",
        "drug_uchteno", "drug_bonus_do", "ii_ubran"
    )

    /** Удаляет ли режим [r] ключ [k] из файла настроек [fayl]. */
    fun udalitKlyuch(r: Rezhim, fayl: String, k: String): Boolean {
        // Protected files and keys are checked before the mode, so even VSYO keeps them.
        if (fayl in NE_TROGAT_FAYLY) return false
        if (k in NE_TROGAT_KLYUCHI) return false
        val urA = (fayl == "dengi_tbiznes" && (k.startsWith("s_") || k == "kop_klyuchi" || k == "status"))
            || (fayl == "dengi" && k == "pochinka")
        // The pustoe rule includes urA, so KROME_NASTROEK removes every key OPERACII removes.
        val pustoe = urA
            || (fayl == "dengi_rc" && k in setOf("istoriya_12", "posl", "status", "polya", "ploshchadki"))
            || fayl == "dengi_sezon" || fayl == "dengi_otladka"
            || (fayl == "dengi_pochta" && k in setOf("posl_data", "status", "vsya_status"))
            || (fayl == "dengi" && k in setOf(
                "sovet_byli", "insayt_tikho", "bank_posledniy", "bank_posledniy_imya", "smena_start"))
        return when (r) {
            Rezhim.OPERACII -> urA
            Rezhim.KROME_NASTROEK -> pustoe
            Rezhim.VSYO -> true
        }
    }

    /** Операции, которые [ochistit] оставляет: кошелёк ИП, с проектом или от человека. */
    fun ostavit(o: Operaciya): Boolean {
        return o.koshelek == "ip" || o.proekt.isNotEmpty() || Arenda.otCheloveka(o)
    }

    /** Папка для резервных копий перед очисткой. */
    private fun papka(c: Context): File = File(c.filesDir, "kopii").apply { mkdirs() }

    /**
     * The name carries currentTimeMillis, so the greatest name is the newest backup while the
     * millisecond count keeps the same digit count.
     */
    fun poslednyayaKopiya(c: Context): File? =
        papka(c).listFiles { f -> f.name.startsWith("do-ochistki-") && f.name.endsWith(".db") }
            ?.maxByOrNull { it.name }

    /** Сколько операций удалится и сколько останется. */
    fun podschet(c: Context): Pair<Int, Int> {
        val baza = Baza.poluchit(c)
        // This range counts only operations dated from 2000 to one year ahead. Operations outside
        // it are neither counted nor deleted.
        val ops = baza.zaDni(java.time.LocalDate.of(2000, 1, 1), java.time.LocalDate.now().plusYears(1))
        val ostanetsya = ops.count { ostavit(it) }
        return Pair(ops.size - ostanetsya, ostanetsya)
    }

    /** Удалить операции, кроме [ostavit], предварительно сделав копию базы.
     *  Возвращает число удалённых. */
    fun ochistit(c: Context): Int {
        val b = Baza.poluchit(c)
        val db = b.writableDatabase
        sdelatKopiyu(c, db, "do-ochistki-${System.currentTimeMillis()}")
        val ops = b.zaDni(java.time.LocalDate.of(2000, 1, 1), java.time.LocalDate.now().plusYears(1))
        val udalit = ops.filterNot { ostavit(it) }.map { it.id }
        db.beginTransaction()
        try {
            // Ids are inlined into the SQL, so chunks of 500 keep each statement short. All chunks
            // share one transaction, so a failure deletes nothing.
            for (part in udalit.chunked(500)) {
                db.delete("operacii", "id IN (${part.joinToString(",")})", null)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        Izmeneniya.otmetit()
        return udalit.size
    }

    private fun sdelatKopiyu(c: Context, db: android.database.sqlite.SQLiteDatabase, imya: String): File {
        val f = File(papka(c), "$imya.db")
        // VACUUM INTO writes a consistent single-file snapshot. If it fails, a full WAL checkpoint
        // first moves pending WAL pages into dengi.db, so the raw file copy includes them.
        try { db.execSQL("VACUUM INTO ?", arrayOf(f.absolutePath)) }
        catch (e: Exception) {
            db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            c.getDatabasePath("dengi.db").copyTo(f, overwrite = true)
        }
        // This throws before any delete runs, so data is never removed unless a non-empty backup
        // file exists.
        check(f.exists() && f.length() > 0) { "копия не сохранилась — ничего не удаляю" }
        return f
    }

    private fun nastroykiVJson(c: Context): JSONObject {
        val root = JSONObject()
        for (fayl in FAYLY_NASTROEK) {
            val o = JSONObject()
            c.getSharedPreferences(fayl, Context.MODE_PRIVATE).all.forEach { (k, v) ->
                val zapis = JSONObject().put("t", v?.javaClass?.simpleName)
                @Suppress("UNCHECKED_CAST")
                val vv: Any? = if (v is Set<*>) JSONArray(v.toList()) else v
                o.put(k, zapis.put("v", vv))
            }
            root.put(fayl, o)
        }
        return root
    }

    /** Условие на операции: режимы А и Б удаляют только записи без автора. */
    private fun gdeOp(r: Rezhim): String? =
        if (r == Rezhim.VSYO) null else "avtor = ''"

    private fun estTablica(db: android.database.sqlite.SQLiteDatabase, t: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(t))
            .use { it.moveToFirst() }

    /** Сколько чего удалит режим: по таблицам, скрытые, «Проверьте», чужие записи,
     *  файлы данных и ключи настроек. */
    data class Schet(
        val tablicy: Map<String, Int>,
        val skrytyh: Int,
        val proverte: Int,
        val chuzhihOstanetsya: Int,
        val faylov: Int,
        val klyuchey: Int
    ) {
        /**
         * This is 0 when operacii is missing from the base.
         */
        val operaciy: Int get() = tablicy["operacii"] ?: 0
        val vsego: Int get() = tablicy.values.sum()
    }

    fun podschet(c: Context, r: Rezhim): Schet {
        val db = Baza.poluchit(c).readableDatabase
        // таблицы, которых нет в базе, не считаем
        val tablicy = tablicy(r).filter { estTablica(db, it) }.associateWith { t ->
            android.database.DatabaseUtils.queryNumEntries(db, t, if (t == "operacii") gdeOp(r) else null).toInt()
        }
        // In modes A and B, the hidden and «Проверьте» counts cover only authorless rows, like the
        // delete.
        val gde = gdeOp(r)?.let { " AND $it" } ?: ""
        val skryto = android.database.DatabaseUtils.queryNumEntries(
            db, "operacii", "sostoyanie = 'skryto'$gde").toInt()
        val proverte = android.database.DatabaseUtils.queryNumEntries(
            db, "operacii", "sostoyanie = 'podtverdit'$gde").toInt()
        // Rows with an author survive only outside VSYO, so VSYO reports 0 of them.
        val chuzih = if (r == Rezhim.VSYO) 0
            else android.database.DatabaseUtils.queryNumEntries(db, "operacii", "avtor != ''").toInt()
        val faylov = if (r == Rezhim.OPERACII) 0 else PAPKI_DANNYH
            .sumOf { File(c.filesDir, it).walkTopDown().count { f -> f.isFile } }
        val klyuchey = FAYLY_NASTROEK.sumOf { f ->
            c.getSharedPreferences(f, Context.MODE_PRIVATE).all.keys.count { udalitKlyuch(r, f, it) }
        }
        return Schet(tablicy, skryto, proverte, chuzih, faylov, klyuchey)
    }

    /** Папки с файлами данных (фото чеков/писем/документов); их переносят в копию режимы Б и В. */
    val PAPKI_DANNYH = listOf("cheki", "pochta", "dokumenty")

    /** «Начать с нуля»: копия базы, настройки в JSON и файлы данных сохраняются
     *  в [papka]; откат — [vernut]. */
    fun nachatZanovo(c: Context, r: Rezhim): Schet {
        // The count is taken before deletion, so the returned Schet describes what was removed.
        val schet = podschet(c, r)
        val db = Baza.poluchit(c).writableDatabase
        val imya = "do-ochistki-${System.currentTimeMillis()}"
        sdelatKopiyu(c, db, imya)                                  // 1. сначала страховка, потом всё остальное
        // The _rezhim key is ignored on restore, because vernut reads only the FAYLY_NASTROEK
        // entries.
        File(papka(c), "$imya.json")
            .writeText(nastroykiVJson(c).put("_rezhim", r.name).toString())

        db.beginTransaction()
        try {
            // All tables are cleared in one transaction: either every table of the mode is emptied
            // or none is.
            for (t in tablicy(r)) if (estTablica(db, t)) db.delete(t, if (t == "operacii") gdeOp(r) else null, null)
            // Only mode OPERACII keeps broni while deleting operacii.
            if (r == Rezhim.OPERACII && estTablica(db, "broni")) {
                // брони остаются, а их оплаты удалены — снимаем ссылку у брони, ни одна оплата
                // которой (список uid через запятую) не уцелела
                db.execSQL("UPDATE broni SET oplata_uid = '' WHERE NOT EXISTS (SELECT 1 FROM operacii " +
                    "WHERE instr(',' || broni.oplata_uid || ',', ',' || operacii.uid || ',') > 0)")
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }

        if (r != Rezhim.OPERACII) {                                // 2. файлы данных — в папку копии
            val ryadom = File(papka(c), "$imya-fayly").apply { mkdirs() }
            for (p in PAPKI_DANNYH) {
                val isx = File(c.filesDir, p).takeIf { it.exists() } ?: continue
                // renameTo can fail, for example across file systems. Copy then delete gives the
                // same end state.
                if (!isx.renameTo(File(ryadom, p))) {              // переезд; если не вышло — копию и удаление
                    isx.copyRecursively(File(ryadom, p), overwrite = true)
                    isx.deleteRecursively()
                }
            }
        }
        // Preferences are changed after the database commit and outside its transaction.
        for (fayl in FAYLY_NASTROEK) {                             // 3. лишние ключи настроек — вон
            val prefs = c.getSharedPreferences(fayl, Context.MODE_PRIVATE)
            val nado = prefs.all.keys.filter { udalitKlyuch(r, fayl, it) }
            if (nado.isNotEmpty()) prefs.edit().also { e -> nado.forEach { e.remove(it) } }.commit()
        }
        posle(c)
        return schet
    }

    /** Пересоздать будильники, обновить виджет и отметить изменение. */
    private fun posle(c: Context) {
        // After data is already deleted, a failure to reschedule alarms or refresh the widget must
        // not abort the caller.
        runCatching { Budilniki.vse(c) }
        runCatching { Vidzhet.obnovit(c) }
        Izmeneniya.otmetit()
    }

    /** Откатить последнее удаление: в текущую базу дописываем из копии недостающее
     *  (INSERT OR IGNORE, для броней — REPLACE); записи, созданные после удаления, остаются.
     *  Возвращает, на сколько выросло число операций. */
    fun vernut(c: Context): Int {
        // With no backup, nothing is changed and 0 is returned.
        val kop = poslednyayaKopiya(c) ?: return 0
        val db = Baza.poluchit(c).writableDatabase
        val bylo = android.database.DatabaseUtils.queryNumEntries(db, "operacii")
        // ATTACH and DETACH cannot run inside an open transaction, so the transaction is opened
        // only after ATTACH and fully ended before DETACH.
        db.execSQL("ATTACH DATABASE ? AS kop", arrayOf(kop.absolutePath))
        try {
            db.beginTransaction()
            try {
                // This walks every table of level V whatever mode made the backup, so tables that
                // were not cleared only gain rows missing from the current base.
                for (t in TABLICY_V) {
                    val v = db.rawQuery(
                        "SELECT 1 FROM kop.sqlite_master WHERE type = 'table' AND name = ?",
                        arrayOf(t)).use { it.moveToFirst() }
                    if (!v) continue
                    if (!estTablica(db, t)) continue   // таблицы нет в текущей базе — пропускаем
                    // колонки берём из таблицы в копии
                    val obshie = db.rawQuery("PRAGMA kop.table_info($t)", null).use { c ->
                        generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
                    }.joinToString(",")
                    val stratejiya = if (t == "broni") "REPLACE" else "IGNORE"
                    // With IGNORE, a row whose key already exists in the current table keeps its
                    // current version. For broni, REPLACE overwrites it with the backup row, which
                    // also brings back the oplata_uid values cleared by mode OPERACII.
                    db.execSQL("INSERT OR $stratejiya INTO $t ($obshie) SELECT $obshie FROM kop.$t")
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        } finally {
            // DETACH — и при провале транзакции выше
            db.execSQL("DETACH DATABASE kop")
        }
        // настройки — из парного .json, если он есть
        val jf = kop.path.removeSuffix(".db") + ".json"
        File(jf).takeIf { it.exists() }?.let { jfile ->
            val root = JSONObject(jfile.readText())
            for (f in FAYLY_NASTROEK) {
                val nab = root.optJSONObject(f) ?: continue
                c.getSharedPreferences(f, Context.MODE_PRIVATE).edit().also { e ->
                    val it = nab.keys()
                    while (it.hasNext()) {
                        val k = it.next()
                        val z = nab.getJSONObject(k)
                        // The type names here are the simpleName values written by nastroykiVJson.
                        // Anything else, String included, is restored as a string.
                        when (z.optString("t")) {
                            "Integer" -> e.putInt(k, z.getInt("v"))
                            "Long" -> e.putLong(k, z.getLong("v"))
                            "Float" -> e.putFloat(k, z.getDouble("v").toFloat())
                            "Boolean" -> e.putBoolean(k, z.getBoolean("v"))
                            "HashSet", "LinkedHashSet", "Set" -> {
                                val a = z.getJSONArray("v")
                                e.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet())
                            }
                            else -> e.putString(k, z.optString("v"))
                        }
                    }
                }.commit()
            }
        }
        File(kop.path.removeSuffix(".db") + "-fayly").takeIf { it.isDirectory }?.listFiles()
            ?.forEach { isx ->
                isx.copyRecursively(File(c.filesDir, isx.name), overwrite = false) { _, _ -> OnErrorAction.SKIP }
            }
        posle(c)
        // The return value is the growth in operacii only. It is 0 when every backed-up row
        // already exists.
        return (android.database.DatabaseUtils.queryNumEntries(db, "operacii") - bylo).toInt()
    }

    enum class Rezhim(val nazvanie: String, val opisanie: String) {
        OPERACII("Только операции и выписки",
            "Удалятся операции (и скрытые, и «Проверьте»), журнал загрузок и правила. " +
            "Останутся ФИО, карты, кредиты, проекты, брони, чеки, семья, подписка."),
        KROME_NASTROEK("Всё, кроме настроек",
            "Удалятся все записи: операции, брони, чеки, почта, сезон, копилки, долги, подписки. " +
            "Останутся ФИО, банки, проекты, карты, кредиты, семья, подписка."),
        VSYO("Совсем всё",
            "Как новое приложение: удалятся и настройки (ФИО, банки, семья, токены). " +
            "Останутся только оплата (подписка, коды) и скачанные модели.")
    }
}
