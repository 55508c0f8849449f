package ru.valrevia.dengi

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.time.LocalDate
import java.time.YearMonth

/** Лимиты расходов по категориям: лимит — мягкая граница на месяц. Одно уведомление при 80% и второе при
 *  превышении (дедуп по кату+месяц — в [proverit]). */
object Limity {
    private fun prefs(c: Context) = c.getSharedPreferences("dengi_limity", Context.MODE_PRIVATE)

    /**
     * Only "l:" keys are limits; "b:" keys are notice records. Non-Long values and limits of 0 are
     * dropped.
     */
    fun vse(c: Context): Map<String, Long> = prefs(c).all
        .filterKeys { it.startsWith("l:") }
        .mapKeys { it.key.drop(2) }
        .mapValues { (it.value as? Long) ?: 0L }
        .filterValues { it > 0 }

    fun limit(c: Context, kat: String): Long = prefs(c).getLong("l:$kat", 0)

    /** 0 или меньше — убрать лимит. */
    fun zapisat(c: Context, kat: String, kop: Long) {
        // Negative amounts are stored as 0, which vse and proverit treat as no limit.
        prefs(c).edit().putLong("l:$kat", kop.coerceAtLeast(0)).apply()
    }

    /** Текст предупреждения, если границу ещё не пересекали в этом месяце
     *  ([uzheBylo] — проценты 80/100, уже уведомлённые). Превышение важнее
     *  «80% пробиты одним взносом» — шлём одно сообщение на нужную границу. */
    fun preduprezhdenie(kat: String, potracheno: Long, limit: Long, uzheBylo: Set<Int>): Pair<Int, String>? {
        if (limit <= 0) return null
        return when {
            // Once 100 has been sent, an over-limit total returns null, because the 80 branch
            // requires potracheno <= limit.
            potracheno > limit && 100 !in uzheBylo ->
                100 to "«$kat»: ${Summa.tekst(potracheno)} из ${Summa.tekst(limit)} — лимит месяца пройден. " +
                    "Остальное — по желанию: лимит можно поднять."
            // Integer cross-multiplication instead of division. Example: limit 10000, spent 8000
            // gives 800000 >= 800000, so 80 fires.
            potracheno * 100 >= limit * 80 && potracheno <= limit && 80 !in uzheBylo ->
                80 to "«$kat»: ${Summa.tekst(potracheno)} из ${Summa.tekst(limit)} — осталось " +
                    "${Summa.tekst(limit - potracheno)} до конца месяца."
            else -> null
        }
    }

    /** Проверка лимита после расхода. Уже уведомлённую границу повторно не шлёт. */
    fun proverit(c: Context, o: Operaciya) {
        if (o.dohod) return
        val lim = limit(c, o.kategoriya)
        if (lim <= 0) return
        val di = LocalDate.now()
        val potracheno = Baza.poluchit(c).zaDni(di.withDayOfMonth(1), di)
            .filter { !it.dohod && it.kategoriya == o.kategoriya }
            .sumOf { it.summa }
        val mes = YearMonth.from(di)
        // The key holds the year-month and category, so boundaries reset each month.
        val klyuch = "b:$mes:${o.kategoriya}"
        val byli = (prefs(c).getString(klyuch, "") ?: "").split(",")
            .mapNotNull { it.toIntOrNull() }.toSet()
        val (granica, tekst) = preduprezhdenie(o.kategoriya, potracheno, lim, byli) ?: return
        // The boundary is recorded before the permission check, so it counts as sent even when no
        // notification can be shown.
        prefs(c).edit().putString(klyuch, (byli + granica).joinToString(",")).apply()
        // При прохождении лимита «Маркетплейсы» — пауза до конца месяца, если включена авто-пауза.
        if (granica == 100 && o.kategoriya == "Маркетплейсы" && Pauza.avto(c)) {
            // The pause ends on the last day of the current month.
            Pauza.postavit(c, di.withDayOfMonth(di.lengthOfMonth()))
        }
        // On API 33+ without POST_NOTIFICATIONS, stop here, after the record and pause are saved.
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

        Uvedomleniya.kanal(c)
        c.getSystemService(NotificationManager::class.java)!!.notify(
            700000 + o.kategoriya.hashCode() % 1000,
            Notification.Builder(c, "banki")
                .setSmallIcon(R.drawable.znachok_uvedomleniya)
                .setContentTitle("${Kategorii.emoji(o.kategoriya)} Лимит «${o.kategoriya}»")
                .setContentText(tekst)
                .setStyle(Notification.BigTextStyle().bigText(tekst))
                .setAutoCancel(true)
                .build()
        )
    }
}
