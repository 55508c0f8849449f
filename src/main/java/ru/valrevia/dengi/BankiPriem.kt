package ru.valrevia.dengi

import android.content.Context
import android.service.notification.StatusBarNotification

/**
 * Приём банковского пуш-уведомления → разбор (Priem) → запись;
 * при включённом «Сборе пушей» — ещё и запись в журнал сбора.
 */
object BankiPriem {

    private val imena = HashMap<String, String?>()

    /**
     * Добор уведомлений из шторки при (пере)подключении слушателя:
     * уже виденные (дедуп по ключу+when через журнал «Найдено») пропускаются.
     */
    fun dogonyat(c: Context, spisok: List<StatusBarNotification>) {
        for (sbn in spisok) {
            // Ключ = ключ уведомления + его when.
            val apkluch = sbn.key + "|" + (sbn.notification?.`when` ?: 0L)
            if (Najdeno.videlRanee(c, apkluch)) continue
            try { prinyat(c, sbn) } catch (ex: Throwable) {}
        }
    }

    fun prinyat(c: Context, sbn: StatusBarNotification) {
        if (sbn.packageName == c.packageName) return
        val t = sbn.notification ?: return
        if (t.flags and 0x200 != 0) return       // group summary — обобщение группы, не операция
        if (sbn.isOngoing) return                // постоянное уведомление (статус), не операция
        // Канал вида «__lite__<пакет>»: пакет-источник берём из имени канала.
        val paket = t.channelId?.let {
            Regex("^__lite__((?:[A-Za-z][A-Za-z0-9_]*\\.)+[A-Za-z]+)").find(it)?.groupValues?.get(1)
        } ?: sbn.packageName
        val e = t.extras ?: return
        var banc = Banki.PAKETY[paket]
        if (banc == null) {
            banc = imyaPrilozheniya(c, paket)?.let { Banki.uznatPoImeni(it) }
            if (banc == null &&
                (paket in Shtrafy.GOSUSLUGI ||
                    imyaPrilozheniya(c, paket)?.contains("Госуслуги") == true)
            ) banc = "Госуслуги"
        }
        val vkl = SborPushey.vkl(c)
        if (banc == null && vkl) {
            // Не банк: отмечаем в сборе пушей и выходим.
            SborPushey.zapisat(c, sbn, paket, imyaPrilozheniya(c, paket), null, "не банк (сумма в тексте)")
            return
        }
        if (banc == null) return

        // Заголовок (шапка) передаётся в разбор отдельно, текст — из тела уведомления.
        val shapka = e.getCharSequence("android.title")?.toString().orEmpty()
        val body = mutableListOf(
            e.getCharSequence("android.bigText")?.toString()
                ?: e.getCharSequence("android.text")?.toString(),
            e.getCharSequence("android.subText")?.toString(),
            e.getCharSequence("android.infoText")?.toString(),
        )
        e.getCharSequenceArray("android.textLines")?.forEach { body.add(it?.toString()) }
        e.getParcelableArray("android.messages")?.forEach { body.add((it as? android.os.Bundle)?.getCharSequence("text")?.toString()) }
        if (body.all { it.isNullOrBlank() }) body.add((t.tickerText ?: "").toString())
        // Без пустых строк, повторов и повторов шапки.
        val tail = body.filterNotNull().map { it.trim() }.filter { it.isNotEmpty() && it != shapka }.distinct()
        if (tail.isEmpty() && shapka.isBlank()) {
            if (vkl) {
                SborPushey.zapisat(c, sbn, paket, banc, banc, "пустое")
            }
            return
        }
        val text = tail.joinToString(" ")
        val operaciya = Priem.obrabotat(c, 
            text, shapka, banc, "push",
            // время самого уведомления, если оно известно
            if (sbn.postTime > 0) sbn.postTime else System.currentTimeMillis(),
            "" + sbn.key + "|" + t.`when`)
        if (vkl) {
            val s = Priem.poslednyayaPrichina() + (operaciya?.let {
                " → " + (if (it.dohod) "+" else "−") + Summa.tekst(it.summa) + " · " + it.opisanie + " · " + it.kategoriya
            } ?: "")
            SborPushey.zapisat(c, sbn, paket, banc, banc, s)
        }
    }

    private fun imyaPrilozheniya(c: Context, paket: String): String? {
        // Кэш имён приложений по пакету; ненайденное имя запрашивается снова.
        imena[paket]?.let { return it }
        val imya = try {
            c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(paket, 0)).toString()
        } catch (ex: Exception) {
            null
        }
        imena[paket] = imya
        return imya
    }
}
