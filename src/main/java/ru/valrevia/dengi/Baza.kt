/*
 * Keeps one SQLite database of money entries and many side tables, reached through the single
 * shared instance that poluchit creates. The schema is built in numbered steps. onCreate makes the
 * first operacii table and then runs every step from sozdatV2 to sozdatV17, while onUpgrade runs
 * only the steps above the stored version, so each step must work on both a new and an older
 * database. Rows are written through znacheniya and dlyaVstavki and read back by iz, which depends
 * on the column order in STOLBCY. The uid, avtor, izmeneno and otpravleno columns let local
 * changes be gathered by kOtpravke, marked sent, and merged from other phones by prinyatOtSemi,
 * with deletions kept in udaleno.
 */
package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

/**
 * Хранилище на голом SQLiteOpenHelper.
 * Деньги храним в копейках, даты — строками ISO (упорядочиваются корректно).
 */
class Baza private constructor(c: Context) :
    SQLiteOpenHelper(c, "dengi.db", null, VERSIYA) {

    /**
     * Holds the application context rather than c, so this long-lived shared instance does not
     * keep an activity alive. It is passed to Peredacha.otmetit after inserts and edits.
     */
    private val app = c.applicationContext

    // столбцы operacii в порядке, который читает iz()
    private val STOLBCY = "id, summa, dohod, kategoriya, opisanie, den, vremya, istochnik, bank, karta, sostoyanie, syroe, uid, avtor, sozdano, koshelek, proekt, gruppa, podkat"

    /**
     * Runs only on a fresh install. It first creates the oldest form of operacii, which has no
     * uid, avtor, koshelek, proekt, gruppa or podkat columns, and then relies on the step methods
     * to add them.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE operacii (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            summa INTEGER NOT NULL,             -- копейки
            dohod INTEGER NOT NULL,             -- 1 доход, 0 расход
            kategoriya TEXT NOT NULL,
            opisanie TEXT NOT NULL DEFAULT '',
            den TEXT NOT NULL,                  -- ГГГГ-ММ-ДД
            vremya TEXT,                        -- ЧЧ:ММ или NULL
            istochnik TEXT NOT NULL DEFAULT 'ruchnoy',
            bank TEXT NOT NULL DEFAULT '',
            karta TEXT NOT NULL DEFAULT '',
            sostoyanie TEXT NOT NULL DEFAULT 'ok',
            syroe TEXT NOT NULL DEFAULT '',
            sozdano INTEGER NOT NULL)"""
        )
        // Dates are stored as ISO strings, and for these plain text order equals date order. That
        // is why the den >= ? AND den <= ? range queries below can use this index.
        db.execSQL("CREATE INDEX operacii_den ON operacii(den)")

        // The order of these calls matters. V4 adds and fills uid before it builds the unique
        // index. V14, V15 and V16 alter tables (broni, obyazatelstva, karty) that V11, V7 and V12
        // create. Every column listed in STOLBCY exists only after V17 has run.
        sozdatV2(db)
        sozdatV3(db)
        sozdatV4(db)
        sozdatV5(db)
        sozdatV6(db)
        sozdatV7(db)
        sozdatV8(db)
        sozdatV9(db)
        sozdatV10(db)
        sozdatV11(db)
        sozdatV12(db)
        sozdatV13(db)
        sozdatV14(db)
        sozdatV15(db)
        sozdatV16(db)
        sozdatV17(db)
    }

    private fun sozdatV17(db: SQLiteDatabase) {
        val est = db.rawQuery("PRAGMA table_info(operacii)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        // SQLite allows ADD COLUMN with NOT NULL only when a default is given. Existing rows
        // therefore get '' for both new columns.
        if ("gruppa" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN gruppa TEXT NOT NULL DEFAULT ''")
        if ("podkat" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN podkat TEXT NOT NULL DEFAULT ''")
        // The primary key on poluchatel keeps one row per normalized recipient. zapomnitGruppu
        // relies on this when it replaces on conflict.
        db.execSQL("CREATE TABLE IF NOT EXISTS gruppy_pamyat (poluchatel TEXT PRIMARY KEY, gruppa TEXT NOT NULL, podkat TEXT NOT NULL DEFAULT '')")
    }

    private fun sozdatV16(db: SQLiteDatabase) {
        for (kol in listOf(
            "bank TEXT NOT NULL DEFAULT ''", "vid TEXT NOT NULL DEFAULT ''",
            "ostatok INTEGER", "ostatok_kogda INTEGER NOT NULL DEFAULT 0",
            "ostatok_istochnik TEXT NOT NULL DEFAULT ''",
            "lim INTEGER NOT NULL DEFAULT 0",
            "v_itogo INTEGER NOT NULL DEFAULT 1", "raznica INTEGER NOT NULL DEFAULT 0",
        )) try { db.execSQL("ALTER TABLE karty ADD COLUMN $kol") } catch (_: Exception) {}
        // Money stays in integer kopecks here too. The table is keyed by card nomer, with no
        // foreign key to karty.
        db.execSQL("CREATE TABLE IF NOT EXISTS ostatki_zhurnal (id INTEGER PRIMARY KEY AUTOINCREMENT, nomer TEXT NOT NULL, kogda INTEGER NOT NULL, summa INTEGER NOT NULL, istochnik TEXT NOT NULL, raznica INTEGER NOT NULL DEFAULT 0)")
    }

    private fun sozdatV15(db: SQLiteDatabase) {
        // Alters the table that sozdatV7 creates. A duplicate-column error on a repeated run is
        // ignored.
        try { db.execSQL("ALTER TABLE obyazatelstva ADD COLUMN den_platezha INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) {}
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS kontragenty (uid TEXT PRIMARY KEY, imya TEXT NOT NULL, slova TEXT NOT NULL DEFAULT '',
            sozdan INTEGER NOT NULL DEFAULT 0)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS otchety_kontragentov (id INTEGER PRIMARY KEY AUTOINCREMENT, kontragent TEXT NOT NULL,
            imya TEXT NOT NULL, fayl TEXT NOT NULL, sozdano INTEGER NOT NULL)"""
        )
    }

    /**
     * Each ALTER has its own runCatching. If the first one fails, the second still runs.
     */
    private fun sozdatV14(db: SQLiteDatabase) {
        runCatching { db.execSQL("ALTER TABLE broni ADD COLUMN komissiya INTEGER NOT NULL DEFAULT 0") }
        runCatching { db.execSQL("ALTER TABLE broni ADD COLUMN rc_kv TEXT NOT NULL DEFAULT ''") }
    }

    private fun sozdatV13(db: SQLiteDatabase) {
        // msg is UNIQUE, so a second row with the same msg value fails to insert. SQLite UNIQUE
        // still allows several NULL msg values.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pochta (id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT UNIQUE, vid TEXT NOT NULL, ot TEXT NOT NULL DEFAULT '',
            tema TEXT NOT NULL DEFAULT '', den TEXT NOT NULL, summa INTEGER NOT NULL DEFAULT 0, fayly TEXT NOT NULL DEFAULT '', tekst TEXT NOT NULL DEFAULT '',
            proekt TEXT NOT NULL DEFAULT '', skryto INTEGER NOT NULL DEFAULT 0)"""
        )
    }

    private fun sozdatV12(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS napominaniya (id INTEGER PRIMARY KEY AUTOINCREMENT, proekt TEXT NOT NULL, tekst TEXT NOT NULL, tip TEXT NOT NULL,
            znach INTEGER NOT NULL DEFAULT 0, vremya TEXT NOT NULL, sled INTEGER NOT NULL, otschet TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS zapravki (id INTEGER PRIMARY KEY AUTOINCREMENT, proekt TEXT NOT NULL, den TEXT NOT NULL, km INTEGER NOT NULL DEFAULT 0,
            toplivo TEXT NOT NULL, litry REAL NOT NULL DEFAULT 0, cena INTEGER NOT NULL DEFAULT 0, summa INTEGER NOT NULL, op_uid TEXT NOT NULL DEFAULT '')"""
        )
        // nomer is the primary key, so a card number can appear only once. sozdatV16 later widens
        // this table.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS karty (nomer TEXT PRIMARY KEY, imya TEXT NOT NULL, koshelek TEXT NOT NULL DEFAULT '', rol TEXT NOT NULL DEFAULT '', proekt TEXT NOT NULL DEFAULT '')"""
        )
    }

    private fun sozdatV11(db: SQLiteDatabase) {
        // klyuch is UNIQUE, but as in any SQLite UNIQUE column, rows with a NULL klyuch do not
        // clash with each other.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS broni (id INTEGER PRIMARY KEY AUTOINCREMENT, obyekt TEXT NOT NULL, zaezd TEXT NOT NULL, vyezd TEXT NOT NULL,
            summa INTEGER NOT NULL, ploshchadka TEXT NOT NULL DEFAULT '', oplata_uid TEXT NOT NULL DEFAULT '', klyuch TEXT UNIQUE)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS dokumenty (id INTEGER PRIMARY KEY AUTOINCREMENT, proekt TEXT NOT NULL, imya TEXT NOT NULL, fayl TEXT NOT NULL,
            srok_do TEXT, sozdano INTEGER NOT NULL)"""
        )
    }

    /**
     * tolko_rashod defaults to 1 and tolko_ip to 0. Rows inserted without these columns get those
     * flags.
     */
    private fun sozdatV10(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pravila (id INTEGER PRIMARY KEY AUTOINCREMENT, soderzhit TEXT NOT NULL, tolko_rashod INTEGER NOT NULL DEFAULT 1,
            tolko_ip INTEGER NOT NULL DEFAULT 0, deystvie TEXT NOT NULL, znachenie TEXT NOT NULL)"""
        )
    }

    private fun sozdatV9(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS cheki (id INTEGER PRIMARY KEY AUTOINCREMENT, op_uid TEXT NOT NULL DEFAULT '', den TEXT NOT NULL, vremya TEXT,
            summa INTEGER NOT NULL, istochnik TEXT NOT NULL, magazin TEXT NOT NULL DEFAULT '', tekst TEXT NOT NULL DEFAULT '', fayl TEXT NOT NULL DEFAULT '',
            fn TEXT NOT NULL DEFAULT '', fd TEXT NOT NULL DEFAULT '', fp TEXT NOT NULL DEFAULT '', msg_id TEXT UNIQUE, sozdano INTEGER NOT NULL)"""
        )
        // Indexes cheki by op_uid, the column that links a receipt to an operacii uid.
        db.execSQL("CREATE INDEX IF NOT EXISTS cheki_op ON cheki(op_uid)")
    }

    private fun sozdatV8(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS importy (id INTEGER PRIMARY KEY AUTOINCREMENT, kogda INTEGER NOT NULL, istochnik TEXT NOT NULL,
            schet TEXT NOT NULL DEFAULT '', ot TEXT, do_ TEXT, strok INTEGER NOT NULL, zapisano INTEGER NOT NULL, koshelek TEXT NOT NULL DEFAULT '',
            sverka TEXT NOT NULL DEFAULT '', otmenen INTEGER NOT NULL DEFAULT 0)"""
        )
        // nachalo and konec are INTEGER columns, unlike the ISO text dates used elsewhere.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS smeny (id INTEGER PRIMARY KEY AUTOINCREMENT, proekt TEXT NOT NULL, nachalo INTEGER NOT NULL, konec INTEGER NOT NULL,
            zarabotano INTEGER NOT NULL, rashody INTEGER NOT NULL)"""
        )
    }

    /** Отменить импорт целиком: удалить заведённое и пометить отменённым. */
    fun udalitImport(id: Long): Int {
        // Finds every row tagged with this import's marker in syroe. For id 7 the pattern is
        // %|imp:7|%, which matches …|imp:7|… but not …|imp:17|…, because the leading bar must sit
        // right before the digits. Only digits are inserted, so no LIKE wildcards appear in the
        // pattern.
        var udaleno = 0
        // spisok reads all matches into a list and closes the cursor before the loop runs.
        // Deleting rows inside the loop therefore cannot disturb the iteration.
        for (o in spisok("SELECT $STOLBCY FROM operacii WHERE syroe LIKE ?", arrayOf("%|imp:$id|%"))) {
            // Deleting through udalit rather than a bulk DELETE means each removed row with a uid
            // gets a tombstone in udaleno. That tombstone is what sends the deletion to the other
            // phones.
            udalit(o.id); udaleno++
        }
        // The import row itself is kept and only flagged, even when no operation matched. The
        // return value counts only the deleted operations.
        writableDatabase.execSQL("UPDATE importy SET otmenen = 1 WHERE id = ?", arrayOf(id))
        return udaleno
    }

    /**
     * Creates the obyazatelstva table that sozdatV15 later extends with den_platezha.
     */
    private fun sozdatV7(db: SQLiteDatabase) {
        // обязательства
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS obyazatelstva (id INTEGER PRIMARY KEY AUTOINCREMENT, imya TEXT NOT NULL, tip TEXT NOT NULL,
            summa INTEGER NOT NULL, procent REAL NOT NULL DEFAULT 0, neustoyka REAL NOT NULL DEFAULT 0, prosrochka_s TEXT, platezh_mes INTEGER NOT NULL DEFAULT 0,
            stadiya TEXT NOT NULL DEFAULT 'prosrochka', priznanie TEXT, prikaz_poluchen TEXT, nomer_ip TEXT NOT NULL DEFAULT '', primechanie TEXT NOT NULL DEFAULT '')"""
        )
        // история рисковых событий
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS riski_sobytiya (id INTEGER PRIMARY KEY AUTOINCREMENT, den TEXT NOT NULL, tekst TEXT NOT NULL,
            istochnik TEXT NOT NULL DEFAULT '', klyuch TEXT UNIQUE)"""
        )
        // The composite key (mesyac, obyekt) allows one summary row per object per month.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS sezon (mesyac TEXT NOT NULL, obyekt TEXT NOT NULL, dohod INTEGER NOT NULL, rashod INTEGER NOT NULL,
            komissiya INTEGER NOT NULL, pribyl INTEGER NOT NULL, zagruzka REAL NOT NULL, adr INTEGER NOT NULL, broney INTEGER NOT NULL, PRIMARY KEY (mesyac, obyekt))"""
        )

    }

    private fun sozdatV6(db: SQLiteDatabase) {
        // привязка операции к проекту
        val est = db.rawQuery("PRAGMA table_info(operacii)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        // Existing operations get an empty proekt. iz also maps a NULL value to an empty string.
        if ("proekt" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN proekt TEXT NOT NULL DEFAULT ''")

        db.execSQL(
            """CREATE TABLE IF NOT EXISTS proekty (uid TEXT PRIMARY KEY, imya TEXT NOT NULL, emoji TEXT NOT NULL DEFAULT '📦',
            tip TEXT NOT NULL DEFAULT 'drugoe', roditel TEXT NOT NULL DEFAULT '', koshelek TEXT NOT NULL DEFAULT 'lichnoe',
            nastroyki TEXT NOT NULL DEFAULT '{}', zakryt INTEGER NOT NULL DEFAULT 0, sozdan TEXT NOT NULL)"""
        )
    }

    /**
     * Adds koshelek. The default 'lichnoe' matches the fallback iz uses when the column is NULL.
     */
    private fun sozdatV5(db: SQLiteDatabase) {
        // кошелёк операции
        val est = db.rawQuery("PRAGMA table_info(operacii)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        // Rows created before this step all receive the default wallet value.
        if ("koshelek" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN koshelek TEXT NOT NULL DEFAULT 'lichnoe'")

        db.execSQL(
            """CREATE TABLE IF NOT EXISTS vygoda (id INTEGER PRIMARY KEY AUTOINCREMENT, klyuch TEXT UNIQUE, vid TEXT NOT NULL,
            summa INTEGER NOT NULL, opisanie TEXT NOT NULL, den TEXT NOT NULL)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS vozvraty (id INTEGER PRIMARY KEY AUTOINCREMENT, summa INTEGER NOT NULL, poluchatel TEXT NOT NULL,
            bank TEXT NOT NULL DEFAULT '', den TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'zhdem', napomnili INTEGER NOT NULL DEFAULT 0,
            dvoynoe INTEGER NOT NULL DEFAULT 0)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS keshbek (bank TEXT NOT NULL, kategoriya TEXT NOT NULL, procent REAL NOT NULL, PRIMARY KEY (bank, kategoriya))"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS shtrafy (id INTEGER PRIMARY KEY AUTOINCREMENT, summa INTEGER NOT NULL, opisanie TEXT NOT NULL,
            den TEXT NOT NULL, skidka_do TEXT, status TEXT NOT NULL DEFAULT 'novyy', klyuch TEXT UNIQUE)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS dolgi (id INTEGER PRIMARY KEY AUTOINCREMENT, kto TEXT NOT NULL, summa INTEGER NOT NULL,
            mne INTEGER NOT NULL, opisanie TEXT NOT NULL DEFAULT '', den TEXT NOT NULL, zakryt TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS poezdki (id INTEGER PRIMARY KEY AUTOINCREMENT, imya TEXT NOT NULL, uchastniki TEXT NOT NULL,
            zakryta INTEGER NOT NULL DEFAULT 0, sozdana TEXT NOT NULL)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS poezdka_traty (id INTEGER PRIMARY KEY AUTOINCREMENT, poezdka INTEGER NOT NULL, kto TEXT NOT NULL,
            summa INTEGER NOT NULL, opisanie TEXT NOT NULL, za_kogo TEXT NOT NULL)"""
        )
        // The key (klyuch, dohod) keeps one remembered wallet per key for income and one for
        // expense.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS koshelek_pamyat (klyuch TEXT NOT NULL, dohod INTEGER NOT NULL, koshelek TEXT NOT NULL, PRIMARY KEY (klyuch, dohod))"""
        )
    }

    /**
     * Adds the columns for syncing. uid is added without NOT NULL or a default, so old rows start
     * with NULL and are filled in just below.
     */
    private fun sozdatV4(db: SQLiteDatabase) {
        // авторство и синхронизация между пользователями
        val est = db.rawQuery("PRAGMA table_info(operacii)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        if ("uid" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN uid TEXT")
        if ("avtor" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN avtor TEXT NOT NULL DEFAULT ''")
        // izmeneno is the edit time, in milliseconds, that prinyatOtSemi compares when deciding
        // whether incoming data is newer.
        if ("izmeneno" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN izmeneno INTEGER NOT NULL DEFAULT 0")
        if ("otpravleno" !in est) db.execSQL("ALTER TABLE operacii ADD COLUMN otpravleno INTEGER NOT NULL DEFAULT 0")

        // Gives every old row a random uid of 16 lowercase hex characters, the same length
        // novyyUid produces. This must happen before the unique index, or many rows sharing an
        // empty uid would make index creation fail.
        db.execSQL("UPDATE operacii SET uid = lower(hex(randomblob(8))) WHERE uid IS NULL OR uid = ''")
        // From here on, two rows cannot share a uid, and lookups by uid in prinyatOtSemi, poUid
        // and udalitOtSemi use this index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS operacii_uid ON operacii(uid)")
        // удаления тоже передаются, чтобы удалённое не вернулось с другого телефона
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS udaleno (uid TEXT PRIMARY KEY, kogda INTEGER NOT NULL, otpravleno INTEGER NOT NULL DEFAULT 0)"
        )
    }

    /**
     * Adds three unrelated tables. Per the SQL comments, amounts are kopecks and days are ISO
     * text.
     */
    private fun sozdatV3(db: SQLiteDatabase) {
        // подписки, цели-копилки, челленджи
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS podpiski (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            imya TEXT NOT NULL, klyuch TEXT NOT NULL,
            summa INTEGER NOT NULL, period INTEGER NOT NULL,     -- копейки; 7 / 30 / 365 дней
            posledneye TEXT, sleduyushchee TEXT,                  -- ГГГГ-ММ-ДД
            otmenena TEXT,                                        -- день, когда человек сказал «отменил»
            istochnik TEXT NOT NULL DEFAULT 'nayden', skryta INTEGER NOT NULL DEFAULT 0)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS kopilki (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            imya TEXT NOT NULL, cel INTEGER NOT NULL DEFAULT 0,   -- копейки (0 — без цели)
            nakopleno INTEGER NOT NULL DEFAULT 0, srok TEXT, emoji TEXT NOT NULL DEFAULT '🐷',
            sozdano INTEGER NOT NULL)"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS chellendzhi (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            vid TEXT NOT NULL, nachalo TEXT NOT NULL, konec TEXT,  -- вид челленджа, даты
            parametr TEXT NOT NULL DEFAULT '',                     -- категория / сумма / правило
            kopilka INTEGER, aktiven INTEGER NOT NULL DEFAULT 1)"""
        )
    }

    /**
     * The key (klyuch, dohod) means a recipient can remember one income category and one expense
     * category. zapomnit relies on this to update in place.
     */
    private fun sozdatV2(db: SQLiteDatabase) {
        // память категорий по получателю
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS pamyat (
            klyuch TEXT NOT NULL,               -- получатель в нижнем регистре, без цифр-хвостов («avito», «karavay-sv»)
            dohod INTEGER NOT NULL,
            kategoriya TEXT NOT NULL,
            raz INTEGER NOT NULL DEFAULT 1,     -- сколько раз человек это подтвердил
            PRIMARY KEY (klyuch, dohod))"""
        )
        // Indexes sozdano. naytiDublBanka filters by sozdano windows and posle filters by sozdano
        // >, so both can use it.
        db.execSQL("CREATE INDEX IF NOT EXISTS operacii_sozdano ON operacii(sozdano)")
    }

    /**
     * The checks are separate ifs, not else-ifs, so every step above the old version runs in
     * ascending order. For example, staraya = 14 runs V15, V16 and V17. Adding a schema step means
     * raising VERSIYA and adding a call both here and in onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, staraya: Int, novaya: Int) {
        if (staraya < 2) {
            sozdatV2(db)
        }
        if (staraya < 3) {
            sozdatV3(db)
        }
        if (staraya < 4) {
            sozdatV4(db)
        }
        if (staraya < 5) {
            sozdatV5(db)
        }
        if (staraya < 6) {
            sozdatV6(db)
        }
        if (staraya < 7) {
            sozdatV7(db)
        }
        if (staraya < 8) {
            sozdatV8(db)
        }
        if (staraya < 9) {
            sozdatV9(db)
        }
        if (staraya < 10) {
            sozdatV10(db)
        }
        if (staraya < 11) {
            sozdatV11(db)
        }
        if (staraya < 12) {
            sozdatV12(db)
        }
        if (staraya < 13) {
            sozdatV13(db)
        }
        if (staraya < 14) {
            sozdatV14(db)
        }
        if (staraya < 15) {
            sozdatV15(db)
        }
        if (staraya < 16) {
            sozdatV16(db)
        }
        if (staraya < 17) {
            sozdatV17(db)
        }
    }

    /**
     * Fills the fields shared by insert, edit and merge. It leaves out id, uid, avtor, sozdano,
     * izmeneno and otpravleno, which each caller sets in its own way. den is written with
     * LocalDate.toString, the ISO form that iz parses back, and a null vremya becomes SQL NULL.
     */
    private fun znacheniya(o: Operaciya) = ContentValues().apply {
        put("summa", o.summa); put("dohod", if (o.dohod) 1 else 0); put("kategoriya", o.kategoriya)
        put("opisanie", o.opisanie); put("den", o.den.toString()); put("vremya", o.vremya)
        put("istochnik", o.istochnik); put("bank", o.bank); put("karta", o.karta)
        put("sostoyanie", o.sostoyanie); put("syroe", o.syroe); put("koshelek", o.koshelek)
        put("proekt", o.proekt); put("gruppa", o.gruppa); put("podkat", o.podkat)
    }

    /** для новой записи: метим авторство и что надо выслать в семью */
    private fun dlyaVstavki(o: Operaciya, sozdano: Long) = znacheniya(o).apply {
        // sozdano comes from the caller. dobavitIzBanka and dobavitPryamo pass the notification
        // time, which is what the duplicate windows in naytiDublBanka compare against.
        put("sozdano", sozdano)
        // Keeps a uid that came from elsewhere and generates one only when it is empty. A uid that
        // already exists makes the insert fail because of the unique index.
        put("uid", o.uid.ifEmpty { novyyUid() })
        put("avtor", o.avtor)
        // The edit time is always now, even when sozdano is back-dated.
        put("izmeneno", System.currentTimeMillis())
        // Zero marks the row as not yet sent, so kOtpravke will pick it up.
        put("otpravleno", 0)
    }

    fun dobavit(o: Operaciya): Long {
        // Zero and negative amounts throw IllegalArgumentException before anything is written.
        require(o.summa > 0) { "сумма должна быть больше нуля" }
        // Android's insert returns -1 instead of throwing when the row cannot be written, and that
        // -1 is returned as is.
        val id = writableDatabase.insert("operacii", null, dlyaVstavki(o, System.currentTimeMillis()))
        Semya.izmenilos(); Peredacha.otmetit(app); return id
    }

    /**
     * Matches the row by id only. uid, avtor and sozdano are left as stored, and an id with no row
     * changes nothing, silently.
     */
    fun izmenit(o: Operaciya) {
        // Stamping izmeneno now and clearing otpravleno sends the edit out again. On other phones
        // it wins over their copy because its izmeneno is newer.
        val c = znacheniya(o).apply { put("izmeneno", System.currentTimeMillis()); put("otpravleno", 0) }
        writableDatabase.update("operacii", c, "id = ?", arrayOf(o.id.toString()))
        Semya.izmenilos(); Peredacha.otmetit(app)
    }

    /**
     * Re-reads the row first to learn its uid. The tombstone is written before the delete, and
     * rows with an empty uid, or an id that no longer exists, leave no tombstone.
     */
    fun udalit(id: Long) {
        val op = odna(id)
        op?.uid?.takeIf { it.isNotEmpty() }?.let {
            // INSERT OR REPLACE means deleting the same uid again refreshes kogda and sets
            // otpravleno back to 0.
            writableDatabase.execSQL("INSERT OR REPLACE INTO udaleno(uid, kogda, otpravleno) VALUES (?, ?, 0)", arrayOf(it, System.currentTimeMillis()))
        }
        writableDatabase.delete("operacii", "id = ?", arrayOf(id.toString()))
        Semya.izmenilos()
    }

    /**
     * The column indexes follow the order in STOLBCY, so a column added there must also be read
     * here at the matching index. kOtpravke reads its extra izmeneno column at index 19, right
     * after these.
     */
    private fun iz(k: Cursor) = Operaciya(
        id = k.getLong(0), summa = k.getLong(1), dohod = k.getInt(2) == 1,
        kategoriya = k.getString(3), opisanie = k.getString(4),
        den = LocalDate.parse(k.getString(5)), vremya = if (k.isNull(6)) null else k.getString(6),
        istochnik = k.getString(7), bank = k.getString(8), karta = k.getString(9),
        sostoyanie = k.getString(10), syroe = k.getString(11),
        uid = k.getString(12) ?: "", avtor = k.getString(13) ?: "", sozdano = k.getLong(14),
        koshelek = k.getString(15) ?: "lichnoe", proekt = k.getString(16) ?: "",
        gruppa = k.getString(17) ?: "", podkat = k.getString(18) ?: "",
    )

    /** В режиме tolkoMoi — только свои операции (с пустым автором). */
    private fun moi(): String = if (tolkoMoi) " AND avtor = ''" else ""

    /**
     * Reads every row into a list and closes the cursor through use. Callers get a plain list, not
     * a live cursor.
     */
    private fun spisok(sql: String, args: Array<String>) =
        readableDatabase.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(iz(c)) } }

    /** Проведённые операции за период, новые сверху. */
    fun zaDni(ot: LocalDate, doVklyuchitelno: LocalDate): List<Operaciya> =
        spisok(
            "SELECT $STOLBCY FROM operacii WHERE sostoyanie = 'ok' AND den >= ? AND den <= ?${moi()} ORDER BY den DESC, sozdano DESC",
            arrayOf(ot.toString(), doVklyuchitelno.toString()),
        )

    /** Проведённые операции за период всех авторов, по возрастанию даты. */
    fun vseZaDni(ot: LocalDate, doVkl: LocalDate): List<Operaciya> =
        spisok(
            "SELECT $STOLBCY FROM operacii WHERE sostoyanie = 'ok' AND den >= ? AND den <= ? ORDER BY den, sozdano",
            arrayOf(ot.toString(), doVkl.toString()),
        )

    /** Последние проведённые операции. */
    fun poslednie(skolko: Int = 60) =
        spisok("SELECT $STOLBCY FROM operacii WHERE sostoyanie = 'ok'${moi()} ORDER BY den DESC, sozdano DESC LIMIT $skolko", emptyArray())

    /** Операции за период, кроме скрытых. */
    fun zaDniKromeSkrytyh(ot: LocalDate, doVkl: LocalDate) =
        spisok(
            "SELECT $STOLBCY FROM operacii WHERE sostoyanie != 'skryto' AND den >= ? AND den <= ? ORDER BY den, sozdano",
            arrayOf(ot.toString(), doVkl.toString()),
        )

    /** Последняя созданная нескрытая запись. */
    fun poslednyayaZapis() =
        spisok(
            "SELECT $STOLBCY FROM operacii WHERE sostoyanie != 'skryto'${moi()} ORDER BY sozdano DESC LIMIT 1",
            emptyArray(),
        ).firstOrNull()

    /** сумма и тип, и та же карта если известна — и для своего, и для семейного устройства */
    fun naytiDublBanka(
        o: Operaciya, kogda: Long, oknoMin: Int = 5, oknoSemyaMin: Int = 10,
    ): Operaciya? {
        // Converts minutes to milliseconds. The default 5 gives 300000 ms, and the family default
        // of 10 gives 600000 ms.
        val okno = oknoMin * 60_000L
        val oknoSemya = oknoSemyaMin * 60_000L
        // Matches on the same direction and amount, where the amount is either summa or a syroe
        // tag |orig:<amount>|. For 150000 that tag is |orig:150000|. Only push or sms rows count.
        // Card and bank match when they are equal or either side is empty. A row by the same avtor
        // must fall within ±okno of kogda, and a row by another avtor within the wider ±oknoSemya.
        // State is not filtered, so hidden and pending rows match too, and LIMIT 1 returns any one
        // match.
        return spisok(
            "SELECT $STOLBCY FROM operacii" +
                " WHERE (summa = ? OR syroe LIKE '%|orig:${o.summa}|%') AND dohod = ?" +
                " AND istochnik IN ('push','sms')" +
                " AND (karta = ? OR karta = '' OR ? = '')" +
                " AND uid != ?" +
                " AND ((avtor = ? AND (bank = ? OR bank = '' OR ? = '') AND sozdano BETWEEN ? AND ?)" +
                " OR (avtor != ? AND (bank = ? OR bank = '' OR ? = '') AND sozdano BETWEEN ? AND ?)) LIMIT 1",
            arrayOf(
                o.summa.toString(),
                if (o.dohod) "1" else "0",
                o.karta, o.karta,
                o.uid.ifEmpty { "-" },
                o.avtor, o.bank, o.bank, (kogda - okno).toString(), (kogda + okno).toString(),
                o.avtor, o.bank, o.bank, (kogda - oknoSemya).toString(), (kogda + oknoSemya).toString(),
            ),
        ).firstOrNull()
    }

    /** Без проверки на дубль: вызывающий сам решает, дубль ли это, — см. naytiDublBanka. */
    fun dobavitPryamo(o: Operaciya, kogda: Long): Long {
        // Writes with sozdano = kogda and does no duplicate check. The caller is expected to have
        // called naytiDublBanka first.
        val id = writableDatabase.insert("operacii", null, dlyaVstavki(o, kogda))
        Semya.izmenilos(); Peredacha.otmetit(app); return id
    }

    /** Запись из банковского уведомления; если такая уже есть — null. */
    @Synchronized
    fun dobavitIzBanka(
        o: Operaciya, kogda: Long = System.currentTimeMillis(), oknoMin: Int = 5, oknoSemyaMin: Int = 10,
    ): Long? =
        if (naytiDublBanka(o, kogda, oknoMin, oknoSemyaMin) != null) null
        else {
            // The method is @Synchronized on the shared instance, so two bank entries arriving
            // together cannot both pass the duplicate check before either one is inserted.
            val id = writableDatabase.insert("operacii", null, dlyaVstavki(o, kogda))
            // This path calls Semya.izmenilos but not Peredacha.otmetit. The row is still written
            // with otpravleno = 0, so kOtpravke will list it.
            Semya.izmenilos()
            id
        }

    // ── синхронизация с семьёй ──────────────────────────────

    /** Что сделали с операцией, пришедшей с телефона семьи. */
    enum class Prinyato { NOVAYA, OBNOVLENA, STARAYA, DUBL, UDALENA }

    /**
     * Trims, lowercases with Locale.ROOT and folds ё into е, but keeps digits, unlike
     * klyuchPamyati. For example, " Ёж 24 " becomes "еж 24".
     */
    private fun klyuchPoluchatelya(p: String) =
        p.trim().lowercase(Locale.ROOT).replace('ё', 'е')

    /** Запоминает группу и подкатегорию для получателя; если обе пустые — забывает. */
    fun zapomnitGruppu(poluchatel: String, gruppa: String, podkat: String) {
        // A recipient that is blank after trimming is ignored, so no row is ever stored under an
        // empty key.
        val k = klyuchPoluchatelya(poluchatel)
        if (k.isEmpty()) return
        // Passing both values blank acts as a delete, not as storing two empty strings.
        if (gruppa.isBlank() && podkat.isBlank()) {
            writableDatabase.delete("gruppy_pamyat", "poluchatel = ?", arrayOf(k))
            return
        }
        val c = ContentValues().apply {
            put("poluchatel", k)
            put("gruppa", gruppa.trim())
            put("podkat", podkat.trim())
        }
        // Replace on conflict overwrites the earlier group and subcategory for the same normalized
        // recipient.
        writableDatabase.insertWithOnConflict(
            "gruppy_pamyat", null, c,
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * The key is normalized exactly as in zapomnitGruppu, so differences in case, spacing or ё
     * still find the same row. It returns null when nothing is stored.
     */
    fun gruppaDlya(poluchatel: String): Pair<String, String>? =
        readableDatabase.rawQuery(
            "SELECT gruppa, podkat FROM gruppy_pamyat WHERE poluchatel = ?",
            arrayOf(klyuchPoluchatelya(poluchatel)),
        ).use { c -> if (c.moveToFirst()) c.getString(0) to c.getString(1) else null }

    /**
     * UNION ALL counts every use in operacii plus every remembered mapping. A group used by 3
     * operations and 1 memory row gets n = 4. Groups with equal counts come back in no set order.
     */
    fun vseGruppy(): List<String> =
        readableDatabase.rawQuery(
            "SELECT gruppa, COUNT(*) n FROM (" +
                "SELECT gruppa FROM operacii WHERE gruppa != '' UNION ALL " +
                "SELECT gruppa FROM gruppy_pamyat WHERE gruppa != '') GROUP BY gruppa ORDER BY n DESC", null,
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Counts only within the given kategoriya and returns at most the 12 most frequent
     * subcategories.
     */
    fun vsePodkat(kategoriya: String): List<String> =
        readableDatabase.rawQuery(
            "SELECT podkat, COUNT(*) n FROM operacii WHERE podkat != '' AND kategoriya = ? GROUP BY podkat ORDER BY n DESC LIMIT 12",
            arrayOf(kategoriya),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /** Операции, ещё не отправленные в семью (не больше 200), с временем изменения. */
    fun kOtpravke(): List<Pair<Operaciya, Long>> =
        readableDatabase.rawQuery(
            "SELECT $STOLBCY, izmeneno FROM operacii WHERE otpravleno = 0 AND sostoyanie IN ('ok','skryto') LIMIT 200", null,
        ).use { c -> buildList { while (c.moveToNext()) add(iz(c) to c.getLong(19)) } }

    /**
     * Runs one UPDATE per uid, outside any transaction. An empty list changes nothing.
     */
    fun otpravleno(uidy: List<String>) {
        for (u in uidy) writableDatabase.execSQL("UPDATE operacii SET otpravleno = 1 WHERE uid = ?", arrayOf(u))
    }

    /**
     * Lists tombstones not yet sent, each with the time of deletion.
     */
    fun udalennyeKOtpravke(): List<Pair<String, Long>> =
        readableDatabase.rawQuery(
            "SELECT uid, kogda FROM udaleno WHERE otpravleno = 0", null,
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getLong(1)) } }

    /**
     * Marks the sent tombstones so udalennyeKOtpravke stops returning them.
     */
    fun udalennyeOtpravleny(uidy: List<String>) {
        for (u in uidy) writableDatabase.execSQL("UPDATE udaleno SET otpravleno = 1 WHERE uid = ?", arrayOf(u))
    }

    /** Пометить все свои операции к повторной отправке в семью. */
    fun vsyoKOtpravke() { writableDatabase.execSQL("UPDATE operacii SET otpravleno = 0 WHERE avtor = ''") }

    /**
     * Операция пришла с другого телефона семьи. Сверяем по uid, удалённые не воскрешаем,
     * банковские дубли отсекаем.
     */
    @Synchronized
    fun prinyatOtSemi(o: Operaciya, izmeneno: Long): Prinyato {
        // уже есть такая (по идентификатору) — обновляем, но только если пришло свежее
        val est = readableDatabase.rawQuery(
            "SELECT id, izmeneno FROM operacii WHERE uid = ?", arrayOf(o.uid),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) to c.getLong(1) else null }
        // A known uid is resolved last-write-wins on izmeneno. If the stored value is 1000, an
        // incoming 1000 or lower returns STARAYA and 1001 updates the row.
        if (est != null) {
            if (izmeneno <= est.second) return Prinyato.STARAYA
            // Writes the incoming fields and edit time and sets otpravleno = 1, so the merged
            // change is not sent straight back. id, uid and sozdano keep their local values.
            val c = znacheniya(o).apply {
                put("avtor", o.avtor); put("izmeneno", izmeneno); put("otpravleno", 1)
            }
            writableDatabase.update("operacii", c, "id = ?", arrayOf(est.first.toString()))
            return Prinyato.OBNOVLENA
        }
        // уже удалена — не воскрешаем
        val udalena = readableDatabase.rawQuery(
            "SELECT 1 FROM udaleno WHERE uid = ?", arrayOf(o.uid),
        ).use { it.moveToFirst() }
        // A tombstone for this uid means it was deleted here or by a family phone. The incoming
        // copy is refused.
        if (udalena) return Prinyato.STARAYA

        // банковский дубль: та же операция пришла и push, и SMS
        if (o.istochnik in setOf("push", "sms") && o.sostoyanie == "ok") {
            // Uses the incoming row's own sozdano as the time for the duplicate window. Only ok
            // rows from push or sms are checked.
            naytiDublBanka(o, o.sozdano)?.let { pohozhaya ->
                // наша запись ждёт подтверждения — скрываем её и заводим пришедшую
                if (pohozhaya.sostoyanie == "podtverdit") {
                    // The local match was still awaiting confirmation, so it is hidden and marked
                    // sent while the incoming row goes on to be inserted. A local match in any
                    // other state makes the incoming row a DUBL, and nothing is written.
                    writableDatabase.execSQL(
                        "UPDATE operacii SET sostoyanie = 'skryto', otpravleno = 1 WHERE id = ?",
                        arrayOf(pohozhaya.id),
                    )
                } else return Prinyato.DUBL
            }
        }

        val c = znacheniya(o).apply {
            // A missing creation time (zero or less) falls back to now.
            put("sozdano", if (o.sozdano > 0) o.sozdano else System.currentTimeMillis())
            put("uid", o.uid); put("avtor", o.avtor); put("izmeneno", izmeneno); put("otpravleno", 1)
        }
        // The uid comes from the sender and is kept as is, so every phone stores the same uid for
        // this operation.
        writableDatabase.insert("operacii", null, c)
        return Prinyato.NOVAYA
    }

    /**
     * Records the tombstone as already sent, so this phone does not forward it again.
     */
    fun udalitOtSemi(uid: String): Boolean {
        // запоминаем удаление как уже отправленное
        writableDatabase.execSQL("INSERT OR REPLACE INTO udaleno(uid, kogda, otpravleno) VALUES (?, ?, 1)", arrayOf(uid, System.currentTimeMillis()))
        // The tombstone is written even when no local row existed. A later arrival of the same uid
        // is then refused by prinyatOtSemi. It returns true only if a row was actually removed.
        return writableDatabase.delete("operacii", "uid = ?", arrayOf(uid)) > 0
    }

    /**
     * Matches the exact day, amount and direction across every state and every author.
     */
    fun estPokhozhaya(den: LocalDate, summa: Long, dohod: Boolean): Boolean =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM operacii WHERE den = ? AND summa = ? AND dohod = ?",
            arrayOf(den.toString(), summa.toString(), if (dohod) "1" else "0"),
        ).use { c -> c.moveToFirst(); c.getInt(0) > 0 }

    /** Записи, ждущие подтверждения. */
    fun ozhidayut() =
        spisok("SELECT $STOLBCY FROM operacii WHERE sostoyanie = 'podtverdit' ORDER BY sozdano DESC", emptyArray())

    /**
     * uid is unique, so there is at most one match.
     */
    fun poUid(uid: String) =
        spisok("SELECT $STOLBCY FROM operacii WHERE uid = ?", arrayOf(uid)).firstOrNull()

    /**
     * Also used by udalit to learn a row's uid before deleting it.
     */
    fun odna(id: Long) =
        spisok("SELECT $STOLBCY FROM operacii WHERE id = ?", arrayOf(id.toString())).firstOrNull()

    /**
     * Moves the row to 'ok' through izmenit, so the change is marked for sending.
     */
    fun podtverdit(o: Operaciya) {
        // opisanie is then used as the recipient for zapomnit, which strengthens or resets the
        // remembered category.
        izmenit(o.copy(sostoyanie = "ok"))
        // запоминаем категорию для этого получателя
        zapomnit(o.opisanie, o.dohod, o.kategoriya)
    }

    /** Вернуть операцию в проведённые и убрать из сырого текста метку |pr:…|. */
    fun vernut(o: Operaciya) {
        // Removes every |pr:<digits>| tag. For example, a|pr:12|b becomes ab, and other tags in
        // syroe stay.
        izmenit(o.copy(sostoyanie = "ok", syroe = o.syroe.replace(Regex("\\|pr:\\d+\\|"), "")))
    }

    /**
     * Lists all hidden rows from every author, newest day first.
     */
    fun skrytye() =
        spisok("SELECT $STOLBCY FROM operacii WHERE sostoyanie = 'skryto' ORDER BY den DESC, sozdano DESC", emptyArray())

    /**
     * Stamps izmeneno with now as well as hiding the row. prinyatOtSemi on other phones accepts
     * only changes with a newer izmeneno.
     */
    fun skryt(id: Long) {
        // помечаем к отправке, чтобы скрытие ушло в семью
        writableDatabase.execSQL("UPDATE operacii SET sostoyanie = 'skryto', izmeneno = ?, otpravleno = 0 WHERE id = ?",
            arrayOf(System.currentTimeMillis(), id))
        // Peredacha.otmetit is not called here, unlike in izmenit.
        Semya.izmenilos()
    }

    /** У записей старше [dney] дней оставляем в сыром тексте только служебные метки. */
    fun zabytTeksty(dney: Int = 30) {
        // The L suffix makes the multiplication Long. dney = 30 gives a cutoff 2592000000 ms
        // before now, which would overflow an Int.
        val hvatit = System.currentTimeMillis() - dney * 86_400_000L
        readableDatabase.rawQuery(
            "SELECT id, syroe FROM operacii WHERE syroe != '' AND sozdano < ?", arrayOf(hvatit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val s = c.getString(1)
                // Keeps only the tag matches, joined without separators, and drops everything
                // else. "text |imp:3| more |orig:500|" becomes "|imp:3||orig:500|", which the LIKE
                // checks in udalitImport and naytiDublBanka still match. Text with no tags becomes
                // empty.
                val novoe = METKI.findAll(s).joinToString("") { it.value }
                // Running it a second time finds the text already reduced, so no UPDATE is issued
                // again.
                if (novoe != s)
                    writableDatabase.execSQL("UPDATE operacii SET syroe = ? WHERE id = ?", arrayOf(novoe, c.getLong(0)))
            }
        }
    }

    /**
     * Keeps tags that other methods look for: imp for udalitImport, pr for vernut, orig for
     * naytiDublBanka. Also kept: vyp: up to the next bar or whitespace, any |kr…|, |dubl…| or
     * |iz…| tag, and the bracketed prefix when it starts the text.
     */
    private val METKI = Regex("vyp:[^|\\s]+|\\|(imp|pr|kr|orig|dubl|iz)[^|]*\\||^\\[свой перевод\\?] ")

    /** Все операции за период, в любом состоянии. */
    fun zaDniVse(ot: LocalDate, doVkl: LocalDate): List<Operaciya> =
        spisok("SELECT $STOLBCY FROM operacii WHERE den >= ? AND den <= ? ORDER BY den, sozdano", arrayOf(ot.toString(), doVkl.toString()))

    /** Операции, созданные после [ot], из push, SMS, ручного ввода и голоса. */
    fun posle(ot: Long): List<Operaciya> =
        spisok("SELECT $STOLBCY FROM operacii WHERE sozdano > ? AND istochnik IN ('push','sms','ruchnoy','golos') ORDER BY sozdano", arrayOf(ot.toString()))

    /** Проведённые операции за период для ленты, новые сверху. */
    fun lenta(ot: LocalDate, doVkl: LocalDate): List<Operaciya> =
        spisok("SELECT $STOLBCY FROM operacii WHERE sostoyanie = 'ok' AND den >= ? AND den <= ?${moi()} ORDER BY den DESC, sozdano DESC", arrayOf(ot.toString(), doVkl.toString()))

    /** Ключ памяти: убираем цифры и знаки номеров, приводим к нижнему регистру. */
    fun klyuchPamyati(poluchatel: String) =
        poluchatel.lowercase(Locale.ROOT).replace('ё', 'е')
            .replace(Regex("[\\d*#№]+"), " ").replace(Regex("\\s+"), " ").trim()

    /** Запомнить/укрепить решение: этот получатель — эта категория. */
    @Synchronized
    fun zapomnit(poluchatel: String, dohod: Boolean, kategoriya: String) {
        // Lowercases, folds ё, replaces runs of digits, *, # and № with a space, then collapses
        // whitespace. "Shop *4521" becomes "shop".
        val klyuch = klyuchPamyati(poluchatel)
        // Keys shorter than two characters are not remembered. A recipient of only digits, such as
        // "12345", becomes "" and is skipped.
        if (klyuch.length < 2) return
        // vspomnit normalizes the same raw string again, so the lookup and the write use the same
        // key.
        val est = vspomnit(poluchatel, dohod)
        // @Synchronized keeps two concurrent calls from both inserting the same (klyuch, dohod). A
        // second insert would break the primary key, and execSQL would throw.
        if (est == null) {
            writableDatabase.execSQL(
                "INSERT INTO pamyat(klyuch, dohod, kategoriya, raz) VALUES (?, ?, ?, 1)",
                arrayOf(klyuch, if (dohod) 1 else 0, kategoriya),
            )
        } else {
            // Confirming the same category raises the count, so ("eda", 3) becomes 4. A different
            // category replaces the stored one and sets the count back to 1.
            val raz = if (est.first == kategoriya) est.second + 1 else 1   // смена категории — обнуление доверия
            writableDatabase.execSQL(
                "UPDATE pamyat SET kategoriya = ?, raz = ? WHERE klyuch = ? AND dohod = ?",
                arrayOf(kategoriya, raz, klyuch, if (dohod) 1 else 0),
            )
        }
    }

    /** Что помню про получателя: (категория, сколько раз подтвердил). */
    fun vspomnit(poluchatel: String, dohod: Boolean): Pair<String, Int>? =
        readableDatabase.rawQuery(
            "SELECT kategoriya, raz FROM pamyat WHERE klyuch = ? AND dohod = ?",
            arrayOf(klyuchPamyati(poluchatel), if (dohod) "1" else "0"),
        ).use { c -> if (c.moveToFirst()) c.getString(0) to c.getInt(1) else null }

    /**
     * Counts every row in operacii, whatever its state or author.
     */
    fun skolko(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM operacii", null).use { c -> c.moveToFirst(); c.getInt(0) }

    companion object {
        /**
         * Passed to SQLiteOpenHelper. onUpgrade runs the steps between the stored version and this
         * one, and the highest step method must equal this number.
         */
        const val VERSIYA = 17

        /**
         * moi() reads this into the SQL of four queries only: zaDni, poslednie, poslednyayaZapis
         * and lenta. The other lists ignore it.
         */
        @Volatile var tolkoMoi: Boolean = false   // показывать в списках только свои операции

        /**
         * Takes the first 16 of the 32 hex characters of a random UUID with the dashes removed,
         * the same length as the uids filled in by sozdatV4.
         */
        fun novyyUid() = UUID.randomUUID().toString().replace("-", "").take(16)

        @Volatile
        private var odna: Baza? = null

        /**
         * Double-checked creation: the lock is taken only while the shared instance does not exist
         * yet.
         */
        fun poluchit(c: Context): Baza = odna ?: synchronized(this) {
            odna ?: Baza(c.applicationContext).also {
                // The instance is stored before Biznes.primenit runs. A call to poluchit from
                // inside that code then returns this instance instead of creating a second one,
                // and the lock is reentrant. Any exception from primenit is discarded.
                odna = it
                // применяем настройки бизнеса; ошибка не мешает открыть базу
                runCatching { Biznes.primenit(c.applicationContext) }
            }
        }

        /** Закрыть и забыть общий экземпляр. */
        fun zabyt() { odna?.close(); odna = null }

    }
}
