package ru.valrevia.dengi

import android.content.Context

/**
 * Приём операции из уведомления банка: разбор, проверка дублей, запись
 * и всё, что следует за записью.
 */
object Priem {
    /** Итог обработки последнего уведомления — или причина, почему не записано. */
    @Volatile private var prichina = ""
    private fun prefs(c: Context) = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)

    fun obrabotat(
        c: Context,
        tekst: String,
        zagolovok: String,
        bank: String,
        istochnik: String,
        kogda: Long,
        klyuchUv: String = "",
    ): Operaciya? {
        // Every early return below overwrites this; a null result still reading "записано" is
        // logged as "не записано".
        prichina = "записано"
        // Any throwable from processing becomes a null result, so the journal line below is still
        // written.
        val rezultat = try {
            obrabotat0(c, tekst, zagolovok, bank, istochnik, kogda, klyuchUv)
        } catch (e: Throwable) {
            prichina = "ошибка ${e.javaClass.simpleName}"
            null
        }
        // Любое уведомление от любого банка — в журнал со сводкой,
        // что из него вышло.
        Otladka.bank(c, "$bank/$istochnik → ${if (rezultat == null && prichina == "записано") "не записано" else prichina} · ${zagolovok.take(40)} | ${tekst.take(120)}")
        return rezultat
    }
    fun poslednyayaPrichina() = prichina

    private fun obrabotat0(
        c: Context,
        tekst: String,
        zagolovok: String,
        bank: String,
        istochnik: String,
        kogda: Long,
        klyuchUv: String = "",
    ): Operaciya? {
        // One timestamp for the whole pass. Duplicate checks and inserts use it, while date and
        // time of the entry come from kogda.
        val seychas = System.currentTimeMillis()
        Semya.zapusk(c)

        // Живое свидетельство: отметка прихода чего бы то ни было.
        prefs(c).edit()
            .putLong("bank_posledniy", seychas)
            .putString("bank_posledniy_imya", bank)
            .apply()

        // Будущее списание — отдельная дорога, в траты это не идёт.
        Banki.budushchee(tekst, zagolovok, bank)?.let { budushchee ->
            Podpiski.budushcheeSpisanie(c, budushchee)
            prichina = "будущее списание"
            return null
        }

        // Обещанный возврат — в ожидание.
        Banki.vozvratObeshchan(tekst, zagolovok, bank)?.let { vozvrat ->
            Najdeno.zhdatVozvrat(c, vozvrat.summa, vozvrat.poluchatel, vozvrat.bank)
            prichina = "обещан возврат"
            return null
        }

        // Штрафы — отдельная ветка: это не обычная трата.
        if (Shtrafy.izSoobshcheniya(c, tekst, zagolovok)) {
            prichina = "штраф"
            return null
        }
        // Риски отмечаются, но разбор операции не останавливают.
        Riski.izSoobshcheniya(c, tekst, zagolovok, bank)
        // Уведомления Госуслуг — не операция.
        if (bank == "Госуслуги") {
            prichina = "госуслуги"
            return null
        }
        // Не разобрано — выясняем, почему.
        val o = Banki.razobrat(tekst, zagolovok, bank) ?: run {
            // Отказ, код, реклама — даже если в тексте стоит цена.
            if (Banki.neOperaciya(tekst, zagolovok)) {
                prichina = "не операция (отказ/код/реклама)"
                return null
            }
            // Ни одной суммы — это инфо-баннер, не операция. Не тащим вообще.
            val imeetSummu = Regex("""\d\s?(₽|руб|р\.|RUB|RUR|USD|EUR)""").containsMatchIn(tekst + zagolovok)
            if (!imeetSummu) {
                prichina = "без суммы — не операция"
                return null
            }
            // Сумма в рублях и не отказ — в журнал как «не разобрано».
            if (Regex("""\d+[.,]?\d*\s?(₽|руб|р\.|RUB)""").containsMatchIn(tekst + zagolovok) &&
                !Regex("(?iu)недостаточно средств|отклонен|отказ|не выполнен|не прошл").containsMatchIn(tekst + zagolovok)) {
                Otladka.neRazobrano(c, bank, "$zagolovok | $tekst")
            }
            prichina = "НЕ ПОНЯЛ"
            return null
        }
        // Остатки из пуша; сбой здесь запись не останавливает.
        try { Ostatki.izPusha(c, o, Banki.normalizovat("$tekst ║ $zagolovok"), seychas) } catch (_: Throwable) {}
        // Между своими деньгами трат нет.
        if (o.vid == "svoi") {
            prichina = "между своими (банк)"
            return null
        }
        val baza = Baza.poluchit(c)

        // Безымянное зачисление рядом с уже записанным выводом с ИП — не второй доход.
        if (o.dohod && o.poluchatel.isEmpty()) {
            // The window is built from kogda's date: for the 10th it asks for the 8th through the
            // 11th.
            val seychasData = java.time.Instant.ofEpochMilli(kogda)
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
            val okno = baza.zaDniKromeSkrytyh(seychasData.minusDays(2), seychasData.plusDays(1))
            // The earlier income must have been recorded by some other route than push or sms,
            // with the same amount and not in the "ip" wallet.
            val ipVyvod = okno.any {
                it.dohod && it.summa == o.summa && it.koshelek != "ip" &&
                it.kategoriya == "Доход от ИП" && it.istochnik !in setOf("push", "sms")
            }
            if (ipVyvod) {
                prichina = "уже есть (вывод с ИП)"
                return null
            }
        }

        // This name is the key for remembered categories and groups.
        val s = o.poluchatel.ifEmpty { if (o.dohod) "Поступление" else "Списание" }

        // Привычки: знакомый получатель (2 раза и больше) записывается сам,
        // если это включено в настройках.
        val pamyat = baza.vspomnit(s, o.dohod)
        val poPamyati = pamyat?.first ?: o.kategoriya
        // Auto-confirm needs the setting on and at least two remembered uses. Otherwise the entry
        // waits as "podtverdit".
        val danoSamo = pamyat != null && pamyat.second >= 2 && Nastroyki.znakomyeSami(c)

        val operaciya = Operaciya(
            summa = o.summa,
            dohod = o.dohod,
            kategoriya = poPamyati,
            opisanie = s,
            den = java.time.Instant.ofEpochMilli(kogda)
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate(),
            vremya = java.time.Instant.ofEpochMilli(kogda)
                .atZone(java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")),
            istochnik = istochnik,
            bank = bank,
            karta = o.karta,
            sostoyanie = if (danoSamo) "ok" else "podtverdit",
            syroe = Banki.normalizovat("$tekst ║ $zagolovok").take(500),
        )

        // Группа по получателю, если она задана.
        val gruppa = baza.gruppaDlya(s)
        var zapis = if (gruppa != null) operaciya.copy(gruppa = gruppa.first, podkat = gruppa.second)
                    else operaciya

        // Перевод между своими может заменить запись.
        val svoi = Svoi.izPusha(c, zapis)
        // From here zapis may be the transfer version, which also decides the branch after the
        // rules.
        if (svoi != null) zapis = svoi

        // То же событие от банка уже записано — это дубль, если не похоже на двойное.
        val dubl = baza.naytiDublBanka(zapis, seychas)
        val uzhePomechen = Najdeno.uvidel(c, klyuchUv)
        // A null from dobavitIzBanka means an identical entry already exists.
        val id = if (dubl != null) {
            // Похоже на двойное — записываем, но с вопросом.
            if (Najdeno.pokhozheNaDvoynoe(uzhePomechen, dubl, zapis, seychas)) {
                baza.dobavitPryamo(zapis.copy(
                    sostoyanie = "podtverdit",
                    syroe = "[двойное?] " + zapis.syroe,
                ), seychas)
            } else {
                prichina = "дубль"
                return null
            }
        } else {
        baza.dobavitIzBanka(zapis, seychas) ?: run {
            prichina = "уже есть такая запись"
            return null
        }
        }

        // Everything after this uses the stored id, so later steps refer to the saved row.
        val opId = zapis.copy(id = id)
        // Правило «копилка» забирает операцию целиком.
        val pravila = Pravila.vse(c)
        // The entry is already saved. A matching "kopilka" rule applies all rules and returns
        // null.
        for (p in pravila) {
            if (p.deystvie == "kopilka" && Pravila.podhodit(p, opId)) {
                Pravila.primenit(c, opId, pravila)
                Izmeneniya.otmetit()
                prichina = "правило → копилка"
                return null
            }
        }

        // Свой перевод: спросить или свести пару.
        if (svoi != null) {
            if (svoi.sostoyanie == "podtverdit") Uvedomleniya.proverte(c, opId)
            if (svoi.sostoyanie == "ok") Svoi.ipPara(c, opId)
            Izmeneniya.otmetit()
            prichina = "свой перевод (${svoi.sostoyanie})"
            // «скрыто» — запись не отдаём.
            return if (svoi.sostoyanie == "skryto") null else opId
        }
        if (danoSamo) {
            // The category is remembered only for entries confirmed automatically.
            baza.zapomnit(s, o.dohod, poPamyati)
            Uvedomleniya.zapisanoSamo(c, opId)
            Uchet.posle(c, opId)
        } else {
            Uvedomleniya.proverte(c, opId)
            Vopros.novaya(c, opId)
        }
        Podpiski.posleOperacii(c, opId)
        try { Najdeno.sverit(c, opId) } catch (_: Throwable) {}
        // Комиссия банка — отдельной операцией.
        val komissiya = Banki.komissiya(tekst, zagolovok)
        if (komissiya > 0 && !o.dohod) {
            // The fee goes in one millisecond after the main entry and only for expenses with a
            // positive fee.
            baza.dobavitPryamo(zapis.copy(summa = komissiya, kategoriya = "Комиссии банка",
                opisanie = "Комиссия: $s", syroe = ""), seychas + 1)
        }
        Koshelek.prisvoit(c, opId)

        // Rules run after the wallet is set. The row is then re-read by id, because rules may have
        // changed it.
        Pravila.primenit(c, opId, pravila)
        // Платёж аренды раскладывается; если это не он — проверка карт.
        val s2 = Baza.poluchit(c).odna(id) ?: opId
        if (!PlatezhArendy.razlozhit(c, s2)) {
            // Re-read again, since razlozhit may have changed the row even when it returns false.
            val s3 = Baza.poluchit(c).odna(id) ?: opId
            Karty.primenit(c, s3)
        }
        // Сверка с долгами.
        Dolgi.sverit(c, opId)
        Izmeneniya.otmetit()
        // The returned value is the entry as inserted, not the re-read row.
        return opId
    }
}
