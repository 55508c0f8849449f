/*
 * Takes one typed or spoken phrase from the today screen and passes it down a fixed chain of
 * handlers, stopping at the first that claims it. The chain runs: corrections, then taxi,
 * affordability and debt commands, then project revenue by glasses, piggy banks, questions, and
 * last, money parsing into drafts. All handlers share the Compose states: drafts pile up in
 * chernovikiState, replies go to otvetState, vvodState holds the input field, and vybrannayaState
 * holds the operation in focus. The order matters: a question must be caught before parsing so
 * that it never becomes a draft.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * kanal is compared only with "golos"; on that channel the piggy-bank and question replies are
 * also spoken aloud.
 */
fun ekranSegodnyaRazobrat(
    context: Context,
    baza: Baza,
    otvetState: MutableState<String>,
    vvodState: MutableState<String>,
    chernovikiState: MutableState<List<Chernovik>>,
    vybrannayaState: MutableState<Operaciya?>,
    raschet: Raschet,
    dataState: MutableState<LocalDate>,
    podskazkiState: MutableState<List<String>>,
    tekst: String,
    kanal: String,
) {
    // Правка ошибки («нет, это была аптека» / «не 300 а 500»): исправляет последний черновик,
    // а если черновиков нет — самую свежую запись в ленте.
    val popravka = Popravki.razobrat(tekst)
    if (popravka != null) {
        // Проект названного типа верхнего уровня (без родителя).
        val detiIp = popravka.proektTip?.let { t ->
            Proekty.vse(context).firstOrNull { it.tip == t && it.roditel.isEmpty() }
        }
        // A project type was named but has no top-level project of that type, so the function
        // stops before touching any drafts or the database.
        if (popravka.proektTip != null && detiIp == null) {
            ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context,
                "Проекта такого типа нет — заведите его во «Проекты и ИП → Проекты».")
            return
        }
        // An unsaved draft always takes priority; the database is consulted only when the draft
        // list is empty.
        val poslednyayaChern = chernovikiState.value.lastOrNull()
        when {
            // Поправка к последнему черновику — просто меняем его.
            poslednyayaChern != null -> {
                if (popravka.udalit) {
                    // Only the most recent draft is dropped; earlier drafts stay.
                    chernovikiState.value = chernovikiState.value.dropLast(1)
                    ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context,
                        "Убрал черновик «${poslednyayaChern.opisanie}».")
                } else {
                    // Черновик и операция — разные модели; поправку применяем к временной операции.
                    val nashel = Operaciya(
                        dohod = poslednyayaChern.dohod,
                        summa = poslednyayaChern.summa,
                        kategoriya = poslednyayaChern.kategoriya,
                        opisanie = poslednyayaChern.opisanie,
                        den = poslednyayaChern.den,
                        koshelek = poslednyayaChern.koshelek,
                        proekt = poslednyayaChern.proekt,
                    )
                    // Only summa, dohod, kategoriya, den, koshelek and proekt are copied back
                    // below, so the draft keeps its own opisanie, tekst and kanal even if the
                    // correction changed the description.
                    val ispravlen = Popravki.primenit(nashel, popravka)
                    // переносим в проект — кошелёк берём проектный
                    val fin = if (detiIp != null) ispravlen.copy(
                        proekt = detiIp.uid,
                        koshelek = detiIp.koshelek,
                    ) else ispravlen
                    // The last draft is replaced at the same position, so the list length stays
                    // the same.
                    chernovikiState.value = chernovikiState.value.dropLast(1) +
                        poslednyayaChern.copy(summa = fin.summa, dohod = fin.dohod,
                            kategoriya = fin.kategoriya, den = fin.den, koshelek = fin.koshelek,
                            proekt = fin.proekt)
                    ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context, Popravki.tekst(fin))
                }
                return
            }
            // Поправка к уже записанной строке ленты — правим запись в базе.
            else -> {
                val poslednyayaZap = baza.poslednyayaZapis()
                // поправить можно только недавнюю запись (до 6 часов)
                val svezhaya = poslednyayaZap != null &&
                    System.currentTimeMillis() - poslednyayaZap.sozdano <= 6 * 3600_000L
                if (poslednyayaZap == null || !svezhaya) {
                    ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context,
                        "Не нашёл свежей записи, которую поправить. Нажмите на строку в ленте.")
                    return
                }
                when {
                    // «убери/удали» — удалить последнюю запись
                    popravka.udalit -> {
                        // After removal from the database, the deleted operation is still placed
                        // in vybrannayaState.
                        baza.udalit(poslednyayaZap.id)
                        vybrannayaState.value = poslednyayaZap
                        ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context,
                            "Удалил: ${poslednyayaZap.opisanie} ${Summa.tekst(poslednyayaZap.summa)}.")
                    }
                    // «это я себе — перевод»: при ИП — пара для ИП, иначе перевод между своими.
                    popravka.perevodSebe -> {
                        vybrannayaState.value = null
                        if (Biznes.vkl(context)) {
                            // помечаем как возможный свой перевод
                            Svoi.ipPara(context, poslednyayaZap.copy(
                                kategoriya = if (poslednyayaZap.dohod) "Доход от ИП" else "Вложил в ИП",
                                syroe = "[свой перевод?] " + poslednyayaZap.syroe))
                        } else Svoi.mezhduSvoimi(context, poslednyayaZap)
                        // The reply wording depends on the Biznes.vkl flag read again here, not on
                        // the branch taken above.
                        val sOtmetkoj = Biznes.vkl(context)
                        ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context,
                            if (!sOtmetkoj) "Это перевод между своими — не считаю."
                            else if (poslednyayaZap.dohod) "Записал как «взял себе из ИП»."
                            else "Записал как «вложил в ИП».")
                    }
                    // Прочие поправки; если назван проект — переносим в него вместе с его кошельком.
                    else -> {
                        val primen = Popravki.primenit(poslednyayaZap, popravka)
                        val fin = if (detiIp != null) primen.copy(
                            proekt = detiIp.uid, koshelek = detiIp.koshelek,
                        ) else primen
                        baza.izmenit(fin)
                        // Koshelek.smenil is called only when the correction or the project move
                        // actually changed the wallet.
                        if (fin.koshelek != poslednyayaZap.koshelek) Koshelek.smenil(context, fin)
                        vybrannayaState.value = poslednyayaZap
                        ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context, Popravki.tekst(fin))
                    }
                }
                // Reached after all three database branches, but not after draft edits or rejected
                // corrections, which return earlier.
                Izmeneniya.otmetit()
                return
            }
        }
    }

    // не поправка — сбрасываем сохранённую операцию
    vybrannayaState.value = null

    // ответы такси, «можно купить» и долгов
    (Taksi.komanda(context, tekst)
        ?: MozhnoKupit.otvet(context, tekst)
        ?: Dolgi.komanda(context, tekst))?.let {
        // The first non-null answer among taxi, affordability and debts wins, and the handlers
        // after it are never asked.
        ekranSegodnyaRazobratSkazal(kanal, otvetState, vvodState, context, it)
        return
    }

    // выручка проекта по стаканам
    val proekty = Proekty.vse(context).filter { it.tip != "smeny" }
    Proekty.uznat(tekst, proekty)?.let { proekt ->
        // цена стакана: своя, иначе родительского проекта, иначе 6500
        val roditel = proekty.firstOrNull { it.uid == proekt.roditel }
        // Price lookup order: the project's own cena_stakana, then its parent's, then 6500. For
        // example, a child project with no price whose parent has 7000 gets 7000; a project with
        // no parent and no price gets 6500.
        val cenaStakana = proekt.chislo("cena_stakana", roditel?.chislo("cena_stakana", 6500) ?: 6500)
        // The revenue draft is dated with the date picked in dataState, and its amount is whatever
        // stakany returns, converted to Long.
        Proekty.stakany(tekst, cenaStakana)?.let { sht ->
            chernovikiState.value = chernovikiState.value + Chernovik(
                summa = sht.toLong(), dohod = true, kategoriya = "Подработка",
                opisanie = "${proekt.imya}: выручка", den = dataState.value,
                ishodnik = tekst, istochnik = kanal, koshelek = proekt.koshelek, proekt = proekt.uid,
            )
            // Both fields are cleared and nothing is spoken; the new draft itself is the response.
            vvodState.value = ""; otvetState.value = ""
            return
        }
    }

    // копилки
    Kopilki.komanda(context, tekst)?.let {
        otvetState.value = it; vvodState.value = ""
        // Speech runs on a plain background thread so the caller does not wait for it.
        if (kanal == "golos") Thread { Rech.skazat(context, it) }.start()
        return
    }

    // вопрос — отвечаем и НЕ плодим из него чернового
    Komandy.otvetit(tekst, LocalDate.now(), baza::zaDni,
        { raschet }, { Podpiski.dlyaOtveta(context) })?.let {
        // Questions are answered here and return before RazborDeneg, so no draft is created from
        // them.
        otvetState.value = it; vvodState.value = ""
        if (kanal == "golos") Thread { Rech.skazat(context, it) }.start()
        return
    }

    otvetState.value = ""
    // Parsed items dated today are moved to the date chosen in dataState; items with an explicit
    // other date keep it.
    val slyshal = RazborDeneg.razobrat(tekst, LocalDate.now())
        .map { it.copy(den = if (it.den == LocalDate.now()) dataState.value else it.den) }
        .map { it.copy(istochnik = kanal) } // голос или пальцем
    // Old suggestions are cleared on both outcomes, so blank input ends with an empty list.
    podskazkiState.value = emptyList()

    if (slyshal.isNotEmpty()) {
        vvodState.value = ""
        // кошелёк, названный во фразе, — для всех черновиков
        val koshelek = Koshelek.izFrazy(tekst)
        // проект из фразы, иначе предложенный по всем проектам
        val vseProekty = Proekty.vse(context)
        val proekt = Proekty.uznat(tekst, vseProekty.filter { it.tip != "smeny" })
            ?: Impuls.predlozhit(tekst, vseProekty)
        chernovikiState.value = chernovikiState.value +
            slyshal.map { chern ->
                val s = if (koshelek != null) chern.copy(koshelek = koshelek) else chern
                // Wallet precedence: a wallet named in the phrase beats the project's wallet. For
                // "500 card project X", the card wallet stays.
                val c2 = if (proekt != null) s.copy(proekt = proekt.uid,
                    koshelek = koshelek ?: proekt.koshelek) else s
                // Each finished draft passes through Taksi.vSmene, and its result is what gets
                // stored.
                Taksi.vSmene(context, c2)
            }
    } else {
        // The not-understood message is written into the input field itself, not into otvetState.
        vvodState.value =
            if (tekst.isBlank()) "Ничего не услышал — нажмите 🎤 и скажите, например: «кофе 250»"
            else "Не понял «$tekst». Может, вы имели в виду:"
        // Words are turned into digits first, so "триста рублей" can yield "300". That number
        // produces the suggestions "трата 300", "доход 300" and "не 300"; with no number, three
        // fixed phrases are offered instead.
        val pervoeChislo = Regex("""\d+""").find(Chisla.dengi(Chisla.vCifry(tekst)))?.value
        if (tekst.isNotBlank()) podskazkiState.value = if (pervoeChislo != null)
            listOf("трата $pervoeChislo", "доход $pervoeChislo", "не $pervoeChislo")
            else listOf("сколько можно сегодня", "удали последнюю", "нет, это расход")
    }
}
