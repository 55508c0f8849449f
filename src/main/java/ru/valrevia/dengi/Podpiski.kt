/*
 * Finds recurring expenses in the operation history, keeps them in the podpiski table, and warns
 * the user through notifications. iskat is a pure analysis step: it groups operations by a key
 * function and turns each regular group into a PodpiskaServisa. obnovit compares those results
 * with the stored rows by klyuch, inserting new ones and moving known ones forward. posleOperacii,
 * budushcheeSpisanie and the user actions (cancel, restore, hide, add by hand) all write through
 * zapisat. The link between operations and stored rows depends on klyuchPamyati giving the same
 * key for the same description.
 */
package ru.valrevia.dengi

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Подписки: приложение само находит регулярные списания —
 * похожая сумма раз в неделю/месяц/год.
 */
object Podpiski {
    /** За сколько дней предупредить о списании. */
    const val ZA_DNEY = 2
    /** Во сколько раз суммы могут расходиться и всё ещё считаться «той же подпиской». */
    private const val DOPUSK = 1.25

    /** Категории, которые никогда не считаем подпиской. */
    val NE_PODPISKI = setOf(
        "Дом и ЖКХ", "Кредиты и долги", "Налоги и сборы",
        "Продукты", "Транспорт", "Кафе и доставка"
    )

    /**
     * Ищем повторяемые списания в истории операций: похожая сумма
     * и регулярный период — неделя, месяц или год.
     */
    fun iskat(ops: List<Operaciya>, seg: LocalDate,
              klyuch: (String) -> String): List<PodpiskaServisa> {
        val result = mutableListOf<PodpiskaServisa>()
        // Only expenses with a non-blank description are analysed; income and empty descriptions
        // are dropped before grouping.
        val raskhody = ops.filter { !it.dohod && it.opisanie.isNotBlank() }
        // Descriptions that map to the same key merge into one candidate, so the key function
        // decides what counts as the same service.
        val gruppy = raskhody.groupBy { klyuch(it.opisanie) }

        for ((klyuch, gruppa) in gruppy) {
            // Keys shorter than two characters, including an empty key, are skipped.
            if (klyuch.length < 2) continue
            // Sorting by date makes last() the newest charge and keeps every gap non-negative.
            val sortir = gruppa.sortedBy { it.den }
            val posledniy = sortir.last()
            // Категории из NE_PODPISKI подпиской не считаем.
            if (posledniy.kategoriya in NE_PODPISKI) continue
            val vPodpiskeYavno = posledniy.kategoriya == "Подписки"
            // A single charge is accepted only when its category is exactly "Подписки"; any other
            // group needs at least two charges.
            if (sortir.size < 2 && !vPodpiskeYavno) continue

            // Последние три суммы не должны расходиться больше допуска.
            val posledSummy = sortir.takeLast(3).map { it.summa }
            // Example: sums 300, 349 and 360 give a limit of 300 × 1.25 = 375, so the group
            // passes; 300 and 400 fail because 400 > 375.
            if (posledSummy.max() > posledSummy.min() * DOPUSK) continue

            // Период — медиана разрывов между списаниями.
            val razryvy = sortir.zipWithNext { a, b ->
                ChronoUnit.DAYS.between(a.den, b.den).toInt()
            }.sorted()
            // Takes the upper median of the sorted gaps. Gaps [31, 28, 30] sort to [28, 30, 31],
            // and index 1 gives 30. A single charge has no gaps, so the result is null.
            val razryv = razryvy.getOrNull(razryvy.size / 2)
            // A null gap can only come from a single charge in the "Подписки" category, and it is
            // treated as monthly. Gaps outside the three windows leave the when through continue
            // and drop the group.
            val period = when (razryv) {
                null, in 26..35 -> 30
                in 6..8 -> 7
                in 350..380 -> 365
                else -> continue
            }
            // Последнее списание старее 3 периодов — пропускаем.
            if (ChronoUnit.DAYS.between(posledniy.den, seg) > period * 3L) continue

            val nazvanie = posledniy.opisanie
            // Monthly dates use calendar arithmetic, so a charge on 31 January moves to the last
            // day of February.
            val sleduyushchee = when (period) {
                30 -> posledniy.den.plusMonths(1)
                7 -> posledniy.den.plusDays(7)
                else -> posledniy.den.plusYears(1)
            }
            // The name and amount come from the newest charge, not from an average.
            result += PodpiskaServisa(
                imya = nazvanie, klyuch = klyuch,
                summa = posledniy.summa, periodDney = period,
                posledneye = posledniy.den, sleduyushchee = sleduyushchee
            )
        }
        // Сперва самые дорогие в пересчёте на месяц.
        return result.sortedByDescending { it.summa * 30 / it.periodDney }
    }

    /** Сколько подписка «съедает» в месяц. */
    fun vMesyac(p: PodpiskaServisa): Long = when (p.periodDney) {
        30 -> p.summa
        7 -> (p.summa * 435) / 100       // 4.35 недель в месяце
        // Yearly sums use integer division, so 1000 becomes 83 per month.
        365 -> p.summa / 12
        else -> p.summa
    }

    // ---------------- база ----------------

    private fun db(c: Context): SQLiteDatabase =
        Baza.poluchit(c).writableDatabase

    /**
     * Dates are stored as ISO text and parsed back; a null column stays null. The cursor is closed
     * by use, even though the method returns from inside the block.
     */
    fun vse(c: Context, sSkrytymi: Boolean = false): List<PodpiskaServisa> {
        // Скрытые отдаём только по запросу (sSkrytymi).
        val filtr = if (sSkrytymi) "" else " WHERE skryta = 0"
        db(c).rawQuery(
            "SELECT id, imya, klyuch, summa, period, posledneye, " +
                "sleduyushchee, otmenena, istochnik, skryta FROM podpiski" +
                filtr + " ORDER BY sleduyushchee", null
        ).use { c2 ->
            val list = mutableListOf<PodpiskaServisa>()
            while (c2.moveToNext()) {
                list += PodpiskaServisa(
                    id = c2.getLong(0), imya = c2.getString(1),
                    klyuch = c2.getString(2), summa = c2.getLong(3),
                    periodDney = c2.getInt(4),
                    posledneye = c2.getString(5)?.let { LocalDate.parse(it) },
                    sleduyushchee = c2.getString(6)?.let { LocalDate.parse(it) },
                    otmenena = c2.getString(7)?.let { LocalDate.parse(it) },
                    istochnik = c2.getString(8),
                    skryta = c2.getInt(9) == 1
                )
            }
            return list
        }
    }

    /**
     * An id of 0 marks a row that is not stored yet and is inserted; any other id updates the row
     * with that id. Null dates are written as SQL NULL.
     */
    private fun zapisat(c: Context, p: PodpiskaServisa) {
        val cv = ContentValues().apply {
            put("imya", p.imya)
            put("klyuch", p.klyuch)
            put("summa", p.summa)
            put("period", p.periodDney)
            put("posledneye", p.posledneye?.toString())
            put("sleduyushchee", p.sleduyushchee?.toString())
            put("otmenena", p.otmenena?.toString())
            put("istochnik", p.istochnik)
            put("skryta", if (p.skryta) 1 else 0)
        }
        val d = db(c)
        if (p.id == 0L) d.insert("podpiski", null, cv)
        else d.update("podpiski", cv, "id = ?", arrayOf(p.id.toString()))
    }

    /**
     * Находит подписки в операциях за последние 400 дней и обновляет базу.
     * Новые — создаём, известные — поправляем сумму и даты,
     * если нашлось более свежее списание.
     */
    @Synchronized
    fun obnovit(c: Context, seg: LocalDate = LocalDate.now()) {
        val baza = Baza.poluchit(c)
        // Берём и скрытые, чтобы не завести их заново.
        val izvestnye = vse(c, sSkrytymi = true).associateBy { it.klyuch }
        // The 400-day window can hold two charges about a year apart, which a yearly period needs
        // to be detected.
        val naydennye = iskat(baza.zaDni(seg.minusDays(400), seg), seg, baza::klyuchPamyati)

        for (n in naydennye) {
            val est = izvestnye[n.klyuch]
            if (est == null) {
                // A key that is not in the table yet is written as a new row.
                zapisat(c, n)
                continue
            }
            // Дата обновляется только вперёд — не откручиваем назад.
            if (est.posledneye != null && n.posledneye!! <= est.posledneye) continue
            zapisat(c, est.copy(
                summa = n.summa, periodDney = n.periodDney,
                posledneye = n.posledneye, sleduyushchee = n.sleduyushchee
            ))
        }
    }

    /**
     * Запланированное списание: известной подписке ставим новую сумму
     * и следующее списание на завтра, неизвестную — заводим.
     */
    fun budushcheeSpisanie(c: Context, b: Budushchee) {
        // A blank recipient produces no key and is ignored.
        if (b.poluchatel.isBlank()) return
        val klyuch = Baza.poluchit(c).klyuchPamyati(b.poluchatel)
        // Hidden rows are included so that a planned charge updates them instead of creating a
        // duplicate.
        val est = vse(c, sSkrytymi = true).firstOrNull { it.klyuch == klyuch }
        // The next charge is set to tomorrow from the current date.
        val sled = LocalDate.now().plusDays(1)
        // A new entry gets a default 30-day period and no last charge date.
        val ob = est?.copy(summa = b.summa, sleduyushchee = sled)
            ?: PodpiskaServisa(
                imya = b.poluchatel, klyuch = klyuch,
                summa = b.summa, periodDney = 30, posledneye = null,
                sleduyushchee = sled, istochnik = "budushchee"
            )
        zapisat(c, ob)
        Izmeneniya.otmetit()
    }

    /**
     * Свежая операция: если эту подписку мы уже знаем — двигаем её
     * на следующий раз и предупреждаем, если списали после отмены
     * или подписка подорожала.
     */
    fun posleOperacii(c: Context, o: Operaciya) {
        if (o.dohod) return
        val est = vse(c, sSkrytymi = true)
            .firstOrNull { it.klyuch == Baza.poluchit(c).klyuchPamyati(o.opisanie) }
        if (est == null) {
            // Неизвестная — ищем подписки заново.
            obnovit(c)
            return
        }

        when {
            // Only charges strictly after the cancel date raise the alert, so a charge on the
            // cancel day itself does not.
            est.otmenena != null && o.den.isAfter(est.otmenena) ->
                trevoga(c, est,
                    "⚠️ ${est.imya}: списали ${Summa.tekst(o.summa)} ПОСЛЕ отмены",
                    "С 1 марта 2026 списывать после отказа от подписки " +
                    "нельзя (закон 376-ФЗ). Напишите в поддержку сервиса " +
                    "и в банк — попросите вернуть деньги; если не вернут — " +
                    "жалоба в Роспотребнадзор."
                )
            // The alert fires above a 5% rise: a stored 1000 gives a limit of 1050, so 1051
            // alerts. Hidden rows skip this alert but still get the cancel alert. The yearly extra
            // is (new − old) × 360 / period; for a monthly rise of 100 that is 1200.
            !est.skryta && o.summa > est.summa * 105 / 100 ->
                trevoga(c, est,
                    "📈 ${est.imya} подорожала: ${Summa.tekst(est.summa)} → ${Summa.tekst(o.summa)}",
                    "Это +${Summa.tekst((o.summa - est.summa) * 12 * 30 / est.periodDney)} " +
                    "в год. Нужна ли она по новой цене?"
                )
        }
        // Unlike iskat, any period other than 30 or 365 falls back to weekly, including periods
        // entered by hand.
        val sleduyushchee = when (est.periodDney) {
            30 -> o.den.plusMonths(1)
            365 -> o.den.plusYears(1)
            else -> o.den.plusDays(7)
        }
        // The new amount and date are stored whether or not an alert fired, so the next rise is
        // measured from the new price.
        zapisat(c, est.copy(
            summa = o.summa, posledneye = o.den, sleduyushchee = sleduyushchee
        ))
    }

    /** Пользователь сам сказал, что отменил. */
    fun otmenil(c: Context, p: PodpiskaServisa) {
        // The row stays in the table and in vse; dlyaOtveta and napomnit skip it because otmenena
        // is set.
        zapisat(c, p.copy(otmenena = LocalDate.now()))
    }

    /** Передумал отменять — возвращаем в работу. */
    fun vernut(c: Context, p: PodpiskaServisa) {
        // Restoring a subscription also unhides it, so it shows in the default list again.
        zapisat(c, p.copy(otmenena = null, skryta = false))
    }

    /**
     * Скрыть без отмены: подписка остаётся в базе, обновление её видит
     * и не заводит заново, но в обычном списке её нет.
     */
    fun skryt(c: Context, p: PodpiskaServisa) {
        // Hidden rows are left out of vse by default, so reminders and assistant answers skip
        // them.
        zapisat(c, p.copy(skryta = true))
    }

    /** Добавить самому — то, чего приложение не нашло. */
    fun dobavitRukami(c: Context, imya: String, summa: Long, period: Int, sled: LocalDate) {
        // The key comes from the name the user typed. A period other than 7, 30 or 365 passes
        // through vMesyac unchanged.
        zapisat(c, PodpiskaServisa(
            imya = imya,
            klyuch = Baza.poluchit(c).klyuchPamyati(imya),
            summa = summa, periodDney = period, posledneye = null,
            sleduyushchee = sled, istochnik = "ruchnoy"
        ))
    }

    /** Куда идти отменять — подсказка по названию сервиса. */
    fun gdeOtmenit(p: PodpiskaServisa): String {
        // Matching works on substrings of the lowercased name, and the first matching branch wins.
        // Short fragments such as "vk" or "start" can also match inside unrelated names.
        val s = p.imya.lowercase()
        return when {
            "yandex" in s || "яндекс" in s || "plus" in s || "плюс" in s
                || "кинопоиск" in s || "kinopoisk" in s ->
                "Яндекс: приложение «Яндекс» или Кинопоиск → профиль → Плюс → «Управлять подпиской»"
            "vk" in s || "вк" in s ->
                "ВКонтакте: настройки → «Платежи и подписки»"
            "okko" in s || "окко" in s || "ivi" in s || "иви" in s
                || "kion" in s || "start" in s || "wink" in s ->
                "В приложении сервиса: профиль → подписка → «Отключить автопродление»"
            "сбер" in s || "sber" in s ->
                "СберБанк Онлайн: профиль → подписки (СберПрайм)"
            else ->
                "В приложении или на сайте самого сервиса: профиль → подписка → «Отменить» / «Отключить автопродление». Не получается — в приложении банка можно отключить автоплатёж или привязку карты к сервису."
        }
    }

    /** Активные подписки строками — для ответа помощника. */
    fun dlyaOtveta(c: Context): List<String> = vse(c)
        .filter { it.otmenena == null }
        .map {
            "${it.imya} — ${summaSlovami(it.summa)}" +
                (it.sleduyushchee?.let { d ->
                    ", следующее " + d.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru")))
                } ?: "")
        }

    // ---------------- уведомления ----------------

    private fun trevoga(c: Context, p: PodpiskaServisa, zagolovok: String, tekst: String) {
        // On API 33 and above, the alert is dropped silently when notification permission is
        // missing.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return

        Uvedomleniya.kanal(c)
        // Свой диапазон id уведомлений для подписок.
        val uvedId = 500000 + p.id.toInt()
        // The same id serves as the request code and the notification id, so a new alert for the
        // same subscription replaces the previous one and updates its intent.
        val pi = PendingIntent.getActivity(c, uvedId,
            Intent(c, GlavnayaActivity::class.java).putExtra("vkladka", "podpiski"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel "banki" is prepared by Uvedomleniya.kanal just before it is used here.
        val b = Notification.Builder(c, "banki")
        b.setSmallIcon(R.drawable.znachok_uvedomleniya).setContentTitle(zagolovok)
            .setContentText(tekst)
            .setStyle(Notification.BigTextStyle().bigText(tekst))
            .setContentIntent(pi).setAutoCancel(true)
        c.getSystemService(NotificationManager::class.java)!!
            .notify(uvedId, b.build())
    }

    /** Предупредить о списании за ZA_DNEY дня. */
    fun napomnit(c: Context, seg: LocalDate = LocalDate.now()) {
        for (p in vse(c)) {
            if (p.otmenena != null) continue
            // The date must match exactly, so a reminder fires only if napomnit runs on that day;
            // a missed day sends no reminder for that charge.
            if (p.sleduyushchee != seg.plusDays(ZA_DNEY.toLong())) continue
            trevoga(c, p,
                "🔁 Через $ZA_DNEY дня спишется ${Summa.tekst(p.summa)} — ${p.imya}",
                "Если подписка больше не нужна — отмените заранее. " +
                gdeOtmenit(p)
            )
        }
    }
}
