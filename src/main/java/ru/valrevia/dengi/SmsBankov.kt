/*
 * Handles incoming SMS broadcasts when SMS handling is on in Nastroyki. Message parts are grouped
 * by sender, and senders that Banki.bankSms does not recognise are dropped. Each joined text goes
 * to Priem.obrabotat; an exception there is treated as no operation. When SborPushey collection is
 * on, the SMS is also stored with Priem's last reason and a summary of any resulting operation.
 */
package ru.valrevia.dengi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage

/**
 * Ловит СМС от банков.
 */
class SmsBankov : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (!Nastroyki.smsVkl(c)) return
        // If getMessagesFromIntent throws, the result becomes null and the broadcast is ignored.
        val smsy: Array<SmsMessage> = try { Telephony.Sms.Intents.getMessagesFromIntent(i) } catch (e: Exception) { null } ?: return

        // Телефон развезёт длинную СМС на куски — собираем обратно по отправителю.
        smsy.groupBy { it.originatingAddress.orEmpty() }.forEach { (adres, chasti) ->
            val ot = Banki.bankSms(adres) ?: return@forEach
            val tekst = chasti.joinToString("") { it.messageBody.orEmpty() }
            // The first part's timestamp is used, with the current time as a fallback when it is
            // zero or negative.
            val vremya = chasti.first().timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis()
            val sdelana = runCatching { Priem.obrabotat(c, tekst, "", ot, "sms", vremya) }.getOrNull()
            // В режиме сбора записываем СМС вместе с итогом разбора.
            if (SborPushey.vkl(c)) SborPushey.zapisatSms(c, adres, ot, tekst, vremya,
                Priem.poslednyayaPrichina() + (sdelana?.let {
                    " → " + (if (it.dohod) "+" else "−") + Summa.tekst(it.summa) +
                        " · ${it.opisanie} · ${it.kategoriya}"
                }.orEmpty()))
        }
    }
}
