package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate

/** Реестр карт, счетов и копилок. */
object Karty {

    /** Какие роли считаются накоплениями (откладывание, не расход). */
    val NAKOPLENIYA = setOf("kopilka", "invest", "vklad")

    fun podpisRoli(rol: String): String = when (rol) {
        "invest" -> "📈 инвесткопилка"
        "kredit" -> "💳 кредит"
        "kopilka" -> "🐷 копилка"
        "svoy" -> "🔁 свой счёт"
        "vklad" -> "🏦 вклад"
        else -> ""
    }

    /** Роль карты или счёта для выбора в окне: код и подпись (пустой код — личная карта). */
    class Rol(val id: String, val nazvanie: String)

    val ROLI = listOf("", "kredit", "svoy", "kopilka", "invest", "vklad")
        .map { Rol(it, podpisRoli(it).ifEmpty { "👤 Личная карта" }) }

    /** Открытые проекты, к которым можно привязать карту (их uid — значение Karta.proekt). */
    fun proekty(c: Context): List<String> = Proekty.vse(c).map { it.uid }

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase

    fun vse(c: Context): List<Karta> {
        db(c).rawQuery(
            "SELECT nomer, imya, koshelek, rol, proekt, bank, vid, ostatok, " +
                "ostatok_kogda, ostatok_istochnik, lim, v_itogo, raznica FROM karty ORDER BY nomer",
            null
        ).use { c2 ->
            val out = ArrayList<Karta>()
            while (c2.moveToNext()) out.add(
                Karta(
                    c2.getString(0), c2.getString(1), c2.getString(2), c2.getString(3),
                    c2.getString(4), c2.getString(5), c2.getString(6),
                    if (c2.isNull(7)) null else c2.getLong(7),
                    c2.getLong(8), c2.getString(9), c2.getLong(10), c2.getInt(11) == 1, c2.getLong(12)
                )
            )
            return out
        }
    }

    /** Запись имени, кошелька, роли и проекта (остатки не трогаем). */
    fun zapisat(c: Context, k: Karta) {
        // The insert creates the row only if it is missing. The update then sets the fields and
        // leaves any stored balances alone.
        db(c).insertWithOnConflict(
            "karty", null,
            ContentValues().apply { put("nomer", k.nomer); put("imya", k.imya) },
            SQLiteDatabase.CONFLICT_IGNORE
        )
        db(c).update(
            "karty",
            ContentValues().apply {
                put("imya", k.imya); put("koshelek", k.koshelek); put("rol", k.rol); put("proekt", k.proekt)
            },
            "nomer = ?", arrayOf(k.nomer)
        )
        Izmeneniya.otmetit()
    }

    /** Полная запись счёта со всеми полями, включая остатки. */
    fun zapisatSchet(c: Context, k: Karta) {
        // REPLACE overwrites the whole row, balances included.
        db(c).insertWithOnConflict(
            "karty", null,
            ContentValues().apply {
                put("nomer", k.nomer); put("imya", k.imya); put("koshelek", k.koshelek)
                put("rol", k.rol); put("proekt", k.proekt); put("bank", k.bank)
                put("vid", k.vid); if (k.ostatok == null) putNull("ostatok") else put("ostatok", k.ostatok)
                put("ostatok_kogda", k.ostatokKogda); put("ostatok_istochnik", k.ostatokIstochnik)
                put("lim", k.lim); put("v_itogo", if (k.vItogo) 1 else 0); put("raznica", k.raznica)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        Izmeneniya.otmetit()
    }

    fun udalit(c: Context, nomer: String) {
        db(c).delete("karty", "nomer = ?", arrayOf(nomer))
        Izmeneniya.otmetit()
    }

    /** Счёт номер назван в тексте операции (длинный номер — целиком, короткий — после предлога). */
    fun upominaet(o: Operaciya, nomer: String): Boolean {
        val txt = (o.opisanie + " " + o.syroe)
        // Numbers longer than four characters are matched anywhere in the text. Four-digit numbers
        // must follow a preposition such as «на» or «с», because a bare four-digit run could be an
        // amount or a year.
        if (nomer.length > 4) {
            val nom = Regex("(?<!\\d)" + nomer + "(?!\\d)")
            // Spaces between digits are removed first, so a grouped account number like "4081 7810
            // …" still matches. The digit lookarounds stop the number matching inside a longer
            // digit run.
            return nom.containsMatchIn(txt.replace(Regex("(?<=\\d)[  ](?=\\d)"), ""))
        }
        // When the short number is where the operation came from, the money left that account. A
        // mention of it is then not a transfer into it.
        if (otkuda(o) == nomer) return false
        return Regex(
            """(?iu)(?:на|в|с|со|из)\s+(?:сч[её]т\S*|карт\S*|копилк\S*|накопит\S*|вклад\S*|договор\S*)?\s*[*•.…]{0,4}\s*""" + nomer + """(?!\d)"""
        ).containsMatchIn(txt)
    }

    /** Номера договоров/счетов из операций с суммами и числом операций. */
    fun dogovory(ops: List<Operaciya>): List<Pair<String, Triple<Int, Long, Long>>> {
        val pairs = ops.mapNotNull { o ->
            val m = Regex("""(?iu)договор\S*\s*№?\s*(\d{6,20})|сч[её]т\S*\s*№?\s*(\d{20})""")
                .find(o.opisanie + " " + o.syroe)
            // Group 1 is a contract number of 6–20 digits, and group 2 is a 20-digit account.
            // Whichever one matched is used.
            m?.let { ((it.groupValues[1].ifEmpty { it.groupValues[2] })) to o }
        }
        return pairs.groupBy({ it.first }, { it.second })
            .map { (num, lst) ->
                num to Triple(
                    lst.size,
                    lst.filter { it.dohod }.sumOf { it.summa },
                    lst.filter { !it.dohod }.sumOf { it.summa }
                )
            }
            .sortedByDescending { it.second.first }
    }

    /** Удалить счёт, вернув его скрытые операции и откатив суммы в копилке. Возвращает число возвращённых операций. */
    fun udalitSVozvratom(c: Context, k: Karta): Int {
        val baza = Baza.poluchit(c)
        // primenit tags every operation it hides with the "|kr:<number>|" marker. Only operations
        // carrying this account's marker come back.
        val idet = baza.skrytye().filter { it.syroe.contains("|kr:${k.nomer}|") }
        if (k.rol in NAKOPLENIYA) {
            Kopilki.vse(c).firstOrNull { it.imya.equals(k.imya, ignoreCase = true) }?.let {
                // This undoes what primenit credited. Expenses were added to the piggy bank and
                // incomes were taken out. Example: a hidden expense of 500 and an income of 200
                // give 300, so 300 is withdrawn.
                val znak = idet.sumOf { o -> if (o.dohod) -o.summa else o.summa }
                Kopilki.polozhit(c, it.id, -znak)
            }
        }
        idet.forEach {
            baza.izmenit(it.copy(sostoyanie = "ok", syroe = it.syroe.replace("|kr:${k.nomer}|", "")))
        }
        udalit(c, k.nomer)
        return idet.size
    }

    /** С какого счёта пришла операция — по картам (4 цифры), «со счёта ****», и т.п. */
    fun otkuda(o: Operaciya): String? {
        // Fewer than four digits in the card field falls back to searching the raw text.
        o.karta.filter { it.isDigit() }.takeLast(4).takeIf { it.length == 4 }?.let { return it }
        val m = Regex("""(?iu)(?:с карты|со? сч[её]та|карта|card)\s*[*•.…]{0,4}\s*(\d{4})(?!\d)""")
            .find(o.syroe)
        return m?.groupValues?.get(1)
    }

    /** Какие счета попадались в выписке — номер → сколько раз. */
    fun najti(ops: List<Operaciya>): List<Pair<String, Int>> =
        ops.mapNotNull { otkuda(it) }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { it.key to it.value }

    /**
     * Применить разметку к одной операции: «с этой карты» и «в (в пользу) счёт».
     * Ничего не удаляет и не слепит — только уточняет. Возвращает true, если что-то
     * изменилось.
     */
    fun primenit(c: Context, o: Operaciya, karty: List<Karta> = vse(c)): Boolean {
        // Already hidden operations are skipped. Otherwise they would be credited to a piggy bank
        // again and get a second marker.
        if (karty.isEmpty() || o.sostoyanie == "skryto") return false
        val baza = Baza.poluchit(c)
        val src = otkuda(o)
        // копилка/инвесткопилка/вклад под номером счёта — куда-то отложили / вернули оттуда
        karty.firstOrNull { it.rol in NAKOPLENIYA && src != it.nomer && upominaet(o, it.nomer) }?.let { k ->
            val kop = Kopilki.vse(c).firstOrNull { it.imya.equals(k.imya, ignoreCase = true) }?.id
                ?: Kopilki.dobavit(c, k.imya, 0L, null, if (k.rol == "invest") "📈" else "🐷")
            baza.izmenit(
                o.copy(
                    sostoyanie = "skryto",
                    syroe = o.syroe + "|kr:${k.nomer}|"
                )
            )
            Kopilki.polozhit(c, kop, if (o.dohod) -o.summa else o.summa)
            return true
        }
        // перевод на свой счёт — это не расход, перестаёт считаться им
        karty.firstOrNull { it.rol == "svoy" && src != it.nomer && upominaet(o, it.nomer) }?.let { k ->
            baza.izmenit(o.copy(sostoyanie = "skryto", syroe = o.syroe + "|kr:${k.nomer}|"))
            return true
        }
        // погашение кредитки: приход на неё или перевод на неё с другого счёта — не расход
        karty.firstOrNull {
            // On the card itself, only incoming money hides the operation, as a repayment. From
            // another account, only an expense that names the card does.
            it.vid == "kreditka" && if (src == it.nomer) o.dohod else (!o.dohod && upominaet(o, it.nomer))
        }?.let { k ->
            baza.izmenit(o.copy(sostoyanie = "skryto", syroe = o.syroe + "|kr:${k.nomer}|"))
            return true
        }
        // кредит/заём под номером договора: приход — деньги получены,
        // расход — платёж по нему (не новая трата)
        karty.firstOrNull { it.rol == "kredit" && upominaet(o, it.nomer) }?.let { k ->
            if (o.dohod) baza.izmenit(o.copy(sostoyanie = "skryto", syroe = o.syroe + "|kr:${k.nomer}|"))
            else {
                // Nothing changes here, so false keeps kProshlym from counting it.
                if (o.kategoriya == "Кредиты и долги") return false
                baza.izmenit(o.copy(kategoriya = "Кредиты и долги",
                    proekt = o.proekt.ifEmpty { k.proekt }))
            }
            return true
        }
        // своя карта/счёт, с которой списали
        val karta = karty.firstOrNull { it.nomer == src && it.rol.isEmpty() } ?: return false
        var izm = o
        if (karta.koshelek == "smesh") {
            // смешанный счёт: личный приход относим к ИП, если выписка считает его приходом ИП
            if (izm.dohod && izm.koshelek == "lichnoe" &&
                Vypiski.koshelek(Vypiski.izOperacii(izm), "smesh", null) == "ip"
            ) izm = izm.copy(koshelek = "ip")
        } else if (izm.koshelek == "lichnoe" && karta.koshelek.isNotEmpty()) {
            izm = izm.copy(koshelek = karta.koshelek)
        }
        if (izm.proekt.isEmpty() && karta.proekt.isNotEmpty()) izm = izm.copy(proekt = karta.proekt)
        if (izm == o) return false
        baza.izmenit(izm)
        return true
    }

    /** Проверить все прошлые операции. */
    fun kProshlym(c: Context): Int {
        val karty = vse(c)
        val baza = Baza.poluchit(c)
        // 2000-01-01 works as "all history". Hidden operations are never rechecked.
        val vse = baza.zaDniKromeSkrytyh(LocalDate.of(2000, 1, 1), LocalDate.now())
        return vse.count { primenit(c, it, karty) }
    }
}
