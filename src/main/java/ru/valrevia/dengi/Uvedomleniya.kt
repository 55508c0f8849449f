/*
 * Posts the app's notifications on one channel and creates that channel before each post. Plain
 * notifications use a number from the caller and no tag. Operation notifications use the tag "op"
 * with the operation id cut to Int, so the "Верно?" question and the "Записано" note for one
 * operation replace each other, and ubrat removes whichever is shown. A tap on any notification
 * body opens GlavnayaActivity.
 */
package ru.valrevia.dengi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Уведомления приложения: канал «banki», простые напоминания,
 * вопрос «Верно?» по пойманной операции и сообщение «записано само».
 */
object Uvedomleniya {
    private const val KANAL = "banki"

    // Уведомления по операциям — под своей меткой, чтобы id операции
    // не путался с постоянными номерами (77, 500000+, 990100…).
    private const val METKA_OP = "op"

    private fun nm(c: Context) = c.getSystemService(NotificationManager::class.java)!!

    /** Канал для операций и напоминаний (повторное создание ничего не меняет). */
    fun kanal(c: Context) {
        nm(c).createNotificationChannel(
            NotificationChannel(KANAL, "Операции и напоминания", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * kod becomes the request code, so each notification number gets its own PendingIntent, but
     * every one of them opens GlavnayaActivity with no extras.
     */
    private fun otkryt(c: Context, kod: Int) = PendingIntent.getActivity(c, kod,
        Intent(c, GlavnayaActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Простое уведомление: заголовок, текст, свой номер. */
    fun prostoe(c: Context, zagolovok: String, tekst: String, id: Int) {
        kanal(c)
        // notify without a tag: posting again with the same id replaces the earlier one, and it
        // never clashes with an "op"-tagged notification of the same number.
        nm(c).notify(id, Notification.Builder(c, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle(zagolovok)
            .setContentText(tekst)
            .setStyle(Notification.BigTextStyle().bigText(tekst))
            .setContentIntent(otkryt(c, id))
            .setAutoCancel(true)
            .build())
    }

    private fun opisat(op: Operaciya) =
        "${Summa.tekst(if (op.dohod) op.summa else -op.summa, znak = true)} · ${op.opisanie}"

    /** «Верно?» — пойманная операция ждёт подтверждения: «Верно», «Не моё», «🎤 Голосом». */
    fun proverte(c: Context, op: Operaciya) {
        kanal(c)
        // toInt keeps only the low 32 bits of the Long id, and the result serves as both the
        // notification id and the request code.
        val n = op.id.toInt()
        // Both buttons share request code n and the receiver class but differ in action, so they
        // get two separate PendingIntents, each carrying the operation id.
        fun deystvie(action: String) = PendingIntent.getBroadcast(c, n,
            Intent(c, DeystviePriemnik::class.java).setAction(action).putExtra("id", op.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val golosom = PendingIntent.getActivity(c, n,
            Intent(c, OtvetActivity::class.java).putExtra("id", op.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val tekst = "${Kategorii.emoji(op.kategoriya)} ${op.kategoriya}" +
            (if (op.bank.isNotEmpty()) " · ${op.bank}" else "")
        // No auto-cancel here: tapping the body opens the app but leaves the question up, and
        // ubrat or a later notification for the same operation removes or replaces it.
        nm(c).notify(METKA_OP, n, Notification.Builder(c, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("Верно? ${opisat(op)}")
            .setContentText(tekst)
            .setContentIntent(otkryt(c, n))
            .addAction(Notification.Action.Builder(null, "Верно", deystvie("ru.valrevia.dengi.VERNO")).build())
            .addAction(Notification.Action.Builder(null, "Не моё", deystvie("ru.valrevia.dengi.NE_MOE")).build())
            .addAction(Notification.Action.Builder(null, "🎤 Голосом", golosom).build())
            .build())
    }

    /** Операция записана сама (знакомый получатель) — если сообщать об этом включено. */
    fun zapisanoSamo(c: Context, op: Operaciya) {
        // With reporting off, nothing is posted and the channel is not created.
        if (!Nastroyki.soobshchatSamo(c)) return
        kanal(c)
        val n = op.id.toInt()
        // Same tag and number as proverte, so this note takes the place of any pending question
        // for this operation.
        nm(c).notify(METKA_OP, n, Notification.Builder(c, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("Записано: ${opisat(op)}")
            .setContentText("${Kategorii.emoji(op.kategoriya)} ${op.kategoriya}")
            .setContentIntent(otkryt(c, n))
            .setAutoCancel(true)
            .build())
    }

    /** Убрать уведомление операции. */
    fun ubrat(c: Context, id: Long) {
        nm(c).cancel(METKA_OP, id.toInt())
    }
}
