package ru.valrevia.dengi

import android.content.ContentValues
import android.content.Context
import java.time.LocalDate

/**
 * Правила автоматической разметки.
 * "Если в описании есть ЭТО — поставить ВОТ такой проект/категорию/пометку".
 */
object Pravila {

    private fun db(c: Context) = Baza.poluchit(c).writableDatabase
    const val MAX_DOLYA = 20   // правило не вправе захватить больше 20% операций

    fun vse(c: Context): List<Pravilo> = db(c).rawQuery(
        "SELECT id, soderzhit, tolko_rashod, tolko_ip, deystvie, znachenie FROM pravila ORDER BY id", null
    ).use { cur ->
        buildList {
            while (cur.moveToNext()) add(
                Pravilo(cur.getLong(0), cur.getString(1), cur.getInt(2) == 1,
                        cur.getInt(3) == 1, cur.getString(4), cur.getString(5))
            )
        }
    }

    fun dobavit(c: Context, p: Pravilo): Long {
        val db = db(c)
        val cv = ContentValues().apply {
            // Stored trimmed and lowercase. slova lowercases again when reading.
            put("soderzhit", p.soderzhit.trim().lowercase())
            put("tolko_rashod", if (p.tolkoRashod) 1 else 0)
            put("tolko_ip", if (p.tolkoIp) 1 else 0)
            put("deystvie", p.deystvie)
            put("znachenie", p.znachenie)
        }
        val id = db.insert("pravila", null, cv)
        Izmeneniya.otmetit()
        return id
    }

    fun udalit(c: Context, id: Long) {
        db(c).delete("pravila", "id = ?", arrayOf(id.toString()))
        Izmeneniya.otmetit()
    }

    /**
     * Удаляет правило и возвращает в учёт все спрятанные им операции:
     * помеченные меткой этого правила и подходящие под него без метки.
     * Копилку правила уменьшает на их сумму. Возвращает число возвращённых операций.
     */
    fun otmenit(c: Context, p: Pravilo): Int {
        val b = Baza.poluchit(c)
        // An operation qualifies if it carries this rule's tag. It also qualifies if it has no
        // rule tag, lacks the own-transfer prefix, and still matches the rule.
        val zatronutye = b.skrytye().filter { op ->
            op.syroe.contains("|pr:${p.id}|") ||
            (!op.syroe.contains("|pr:") && !op.syroe.startsWith("[свой перевод?] ")
                && podhodit(p, op))     // операции без метки какого-либо правила
        }
        if (p.deystvie == "kopilka") {
            val k = Kopilki.vse(c).firstOrNull { it.imya.equals(p.znachenie, ignoreCase = true) }
            if (k != null) {
                // Income was stored in the jar as a negative amount, so the sum is net. For
                // example, expenses of 500 and 300 with income of 200 give 600, and 600 is taken
                // back out of the jar.
                val chislo = zatronutye.sumOf { if (it.dohod) -it.summa else it.summa }
                Kopilki.polozhit(c, k.id, -chislo)
            }
        }
        zatronutye.forEach { b.vernut(it) }
        udalit(c, p.id)
        return zatronutye.size
    }

    /**
     * Это не ключевое слово, а номер карты: 4 цифры, которые стоят в номере карты
     * или в тексте у 15% и более операций (при выборке от 20 операций).
     */
    fun etoNomerKarty(nomer: String, ops: List<Operaciya>): Boolean {
        if (!nomer.trim().matches(Regex("^\\d{4}$"))) return false
        if (ops.size < 20) return false
        val pryamo = ops.count {
            it.karta.endsWith(nomer) || (it.opisanie + " " + it.syroe).contains(nomer)
        }
        // Integer percent, so 3 hits out of 20 gives 15 and counts as a card number, while 2 out
        // of 20 gives 10 and does not.
        return pryamo * 100 / ops.size >= 15
    }

    /** Слова правила: не короче MIN_SLOVO знаков или имя человека. */
    fun slova(p: Pravilo): List<String> =
        p.soderzhit.split(',').map { it.trim().lowercase().replace('ё','е') }
            .filter { it.length >= MIN_SLOVO || etoImya(it) }

    const val MIN_SLOVO = 4

    /** Текст операции для поиска: описание и сырьё без служебных меток. */
    private fun tekst(o: Operaciya) =
        // служебные пометки (vyp:, |dubl|, |pr:|, |kr:|…) в поиск не попадают
        (o.opisanie + " " + o.syroe.replace(Regex("vyp:\\S+|\\|(imp|pr|kr|orig|dubl)[^|]*\\|"), " "))
            .lowercase().replace('ё', 'е')

    fun podhodit(p: Pravilo, o: Operaciya): Boolean {
        if (p.tolkoRashod && o.dohod) return false
        if (p.tolkoIp && o.koshelek != "ip") return false
        val polny = tekst(o)
        // Dots become spaces and runs of whitespace collapse, so the space-padded whole-word name
        // search below can match.
        val s = polny.replace(".", " ").let { Regex("\\s+").replace(it, " ") }
        return slova(p).any { key ->
            if (key.matches(Regex("^\\d{4}$"))) {
                // номер карты, с которой прошла сама операция, не считается
                if (Karty.otkuda(o) == key) return@any false
                Karty.upominaet(o, key)
            } else {
                // This returns from podhodit itself, not only from the lambda. The match is a
                // plain substring, so a key also hits inside longer words.
                if (key in polny) return true
                // имя ищем по его вариантам целыми словами
                etoImya(key) && Svoi.varianty(key.split(' ')
                    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } })
                    .any { it.length >= 5 && (" $s ").contains(" $it ") }
            }
        }
    }

    /**
     * Two or three lowercase Cyrillic words, each at least 2 letters. Capitalised input does not
     * match.
     */
    fun etoImya(s: String) = s.trim().matches(Regex("^[а-я]{2,}\\s+[а-я]{2,}(\\s+[а-я]{2,})?$"))

    /** Почему правило-копилка опасно, или null, если всё в порядке. */
    fun opasno(p: Pravilo, ops: List<Operaciya>): String? {
        // With fewer than 30 operations, or for a non-jar action, the rule is never judged
        // dangerous.
        if (p.deystvie != "kopilka" || ops.size < 30) return null   // мало данных — не судим
        if (slova(p).isEmpty()) return "в правиле нет слов длиннее 3 знаков"
        slova(p).firstOrNull { etoNomerKarty(it, ops) }?.let { return "«$it» — номер вашей карты" }
        val sovpali = ops.count { podhodit(p, it) }
        // The check is strictly above 20 after integer division. 6 of 30 gives 20 and passes,
        // while 7 of 30 gives 23 and is flagged.
        if (sovpali * 100 / ops.size > MAX_DOLYA) return "прячет $sovpali из ${ops.size} операций"
        return null
    }

    /**
     * Выключает опасные правила, прячет повторы выписок и чинит переводы своим.
     * Отчёт сохраняет в настройках и возвращает; если чинить нечего — null.
     */
    fun avtopochinka(c: Context): String? {
        val b = Baza.poluchit(c)
        val segodnya = LocalDate.now()
        val polgoda = b.zaDniVse(segodnya.minusMonths(6), segodnya)
        val spisok = ArrayList<String>()
        // The rule list is read once before the loop. Each dangerous rule is deleted inside
        // otmenit while the loop runs.
        vse(c).forEach { p ->
            opasno(p, polgoda)?.let { prichina ->
                val vernul = otmenit(c, p)
                spisok.add("правило «${p.soderzhit}» выключено ($prichina), вернул в учёт $vernul")
            }
        }
        val skryty = Vypiski.skrytDubli(c)
        if (skryty > 0) spisok += "спрятал повторы выписок: $skryty"
        // A failure here is swallowed, so the rest of the report is still saved.
        runCatching { Svoi.pochinit(c) }
            .getOrNull()?.let { spisok += it }
        // With nothing to report, no preferences are written and no change is signalled.
        val otchet = spisok.joinToString("; ").takeIf { it.isNotEmpty() } ?: return null
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit()
            .putString("pochinka", "${segodnya.dayOfMonth}.${"%02d".format(segodnya.monthValue)}: $otchet").apply()
        Izmeneniya.otmetit()
        return otchet
    }

    /** Сколько неспрятанных операций истории затронет правило. */
    fun skolkoZatronet(c: Context, p: Pravilo): Int {
        val b = Baza.poluchit(c)
        return b.zaDniKromeSkrytyh(LocalDate.of(2000, 1, 1), LocalDate.now())
            .count { podhodit(p, it) }
    }

    /** Применяет правило к неспрятанным операциям, которые уже есть в журнале.
     *  Возвращает, сколько операций изменилось. */
    fun primenitKProshlym(c: Context, p: Pravilo): Int {
        val b = Baza.poluchit(c)
        val d0 = LocalDate.of(2000, 1, 1); val d1 = LocalDate.now()
        var kol = 0
        b.zaDniKromeSkrytyh(d0, d1).filter { podhodit(p, it) }
            .forEach { o -> if (primenit(c, o, listOf(p))) kol++ }
        Izmeneniya.otmetit()
        return kol
    }

    /**
     * Подсказки новых правил по повторяющимся расходам, ещё не ставшим правилом:
     * переводы на счёт с одним номером и округления в копилку банка.
     */
    data class Podskazka(val soderzhit: String, val skolko: Int,
        val summa: Long, val opisanie: String)

    fun podskazki(ops: List<Operaciya>, est: List<Pravilo>): List<Podskazka> {
        val estList = est.map { it.soderzhit }
        val rash = ops.filter { !it.dohod && it.sostoyanie != "skryto" }
        // 1) переводы на счёт: номер счёта/карты из текста операции
        data class V(val nomer: String, val op: Operaciya)
        val nomera = rash.mapNotNull { o ->
            val raw = Regex("(?iu)(?:сч[её]т\\S*|карт\\S*|накопит\\S*|копилк\\S*|вклад\\S*)[^\\d]{0,12}(\\d{4})(?!\\d)|[*…]{1,4}(\\d{4})(?!\\d)")
                .find(o.opisanie + " " + o.syroe)?.let { m ->
                    m.groupValues[1].ifEmpty { m.groupValues[2] }
                } ?: return@mapNotNull null
            V(raw, o)
        }
        val perevody = nomera.filter {
            Regex("(?iu)перевод|пополнен|копилк|накопит|сч[её]т|вклад")
                .containsMatchIn(it.op.opisanie + " " + it.op.syroe)
        }
        val gruppy = perevody.groupBy { it.nomer }
        val out = ArrayList<Podskazka>()
        /**
         * A number needs at least 3 transfers. It is skipped if it equals an existing rule's text
         * exactly or looks like the user's own card.
         */
        gruppy.filter { it.value.size >= 3 && it.key !in estList && !etoNomerKarty(it.key, ops) }
            .forEach { (nomer, vsp) ->
                out += Podskazka(nomer, vsp.size, vsp.sumOf { it.op.summa },
                    "переводы на счёт …$nomer")
            }
        // 2) округления и копилки банка в описании
        val kop = rash.filter { Regex("(?iu)округлен|копилк|инвесткопилк").containsMatchIn(
            it.opisanie + " " + it.syroe) }
        if (kop.size >= 3 && estList.none { it.contains("округлен") })
            out += Podskazka("округлен, копилк", kop.size, kop.sumOf { it.summa },
                "округления и «копилка» банка")
        return out.sortedByDescending { it.skolko }
    }

    /**
     * Применяет к операции первое подходящее правило.
     * Возвращает true, если операция изменилась.
     *
     * @param pravila — уже загруженные правила; по умолчанию читаются из базы.
     */
    fun primenit(c: Context, o: Operaciya, pravila: List<Pravilo> = vse(c)): Boolean {
        // The first matching rule wins, and vse orders rules by id, so older rules take priority.
        val pravilo = pravila.firstOrNull { podhodit(it, o) } ?: return false
        val baza = Baza.poluchit(c)
        return when (pravilo.deystvie) {
            "proekt" -> {
                if (o.proekt != pravilo.znachenie) {
                    baza.izmenit(o.copy(proekt = pravilo.znachenie)); true
                } else false
            }
            "kategoriya" -> {
                if (o.kategoriya != pravilo.znachenie) {
                    baza.izmenit(o.copy(kategoriya = pravilo.znachenie)); true
                } else false
            }
            "koshelek" -> {
                if (o.koshelek != pravilo.znachenie) {
                    baza.izmenit(o.copy(koshelek = pravilo.znachenie)); true
                } else false
            }
            "kopilka" -> {
                // уже спрятанную операцию второй раз в копилку не кладём
                if (o.sostoyanie == "skryto") return false
                val kop = Kopilki.vse(c).firstOrNull { it.imya.equals(pravilo.znachenie, ignoreCase = true) }
                // If no jar has this name, ignoring case, a new one is created with zero balance.
                val kopilkaId = kop?.id
                    ?: Kopilki.dobavit(c, pravilo.znachenie, 0L, null, "🐷")
                // метка |pr:id| нужна, чтобы otmenit нашёл операции этого правила
                baza.izmenit(o.copy(
                    sostoyanie = "skryto",
                    syroe = o.syroe + "|pr:${pravilo.id}|",
                ))
                // Same sign convention that otmenit reverses: income goes in as a negative amount.
                Kopilki.polozhit(c, kopilkaId, if (o.dohod) -o.summa else o.summa)
                true
            }
            else -> false
        }
    }
}
