/*
 * Runs a foreground microphone service whose worker thread takes operations from an in-process
 * queue and holds a voice conversation about each one. Other code calls sprosit to add operations,
 * and vklyuchit and vyklyuchit to save the on/off preference and start or stop the service. The
 * companion's queue and rabotaet flag are shared between callers, the service and its worker
 * thread. onStartCommand must reach startForeground before the thread starts, and onDestroy clears
 * the flag and interrupts the thread to end it.
 */
package ru.valrevia.dengi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.util.concurrent.LinkedBlockingQueue

/**
 * Фоновый голосовой помощник: по очереди операций спрашивает голосом «на что?».
 * Микрофон включается только чтобы выслушать ответ.
 */
class Pomoshchnik : Service() {

    /**
     * Volatile so the worker and the main thread see the same reference.
     */
    @Volatile
    private var potok: Thread? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // The notification's "Выключить" button sends this action, which also clears the saved
        // preference.
        if (i?.action == "stop") {
            vyklyuchit(this); return START_NOT_STICKY
        }
        // Without microphone permission the service stops instead of entering the foreground.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf(); return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(KANAL, "Голосовой помощник",
                NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
        // Request codes 1 and 2 keep the two PendingIntents separate.
        val chto = PendingIntent.getService(this, 1,
            Intent(this, Pomoshchnik::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
        val tuda = PendingIntent.getActivity(this, 2,
            Intent(this, GlavnayaActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val uved = Notification.Builder(this, KANAL)
            .setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("Деньги: спрошу голосом «на что?»")
            .setContentText("Микрофон включается только чтобы выслушать ответ")
            .setContentIntent(tuda).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Выключить", chto).build())
            .build()
        try {
            // From API 30 onward the microphone service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(77, uved, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(77, uved)
            }
        } catch (e: Exception) {
            stopSelf(); return START_NOT_STICKY
        }
        rabotaet = true
        // Repeated start commands reuse the single running thread.
        if (potok == null) {
            potok = Thread {
                val c: Context = this
                // These calls run on the worker thread, before the first question is taken.
                Golos.zagruzit(c)
                Rech.progret(c)
                cikl@ while (rabotaet) {
                    // take blocks until an operation arrives; the interrupt from onDestroy breaks
                    // the loop.
                    val op = try { ochered.take() } catch (e: InterruptedException) { break }
                    // Ждём, пока идёт другой разговор
                    while (Razgovor.idet(c)) try { Thread.sleep(3000) } catch (e: InterruptedException) { break@cikl }
                    // Catching Throwable means one failed conversation does not stop the worker,
                    // which moves on to the next operation.
                    try { Vopros.razgovor(c, op) } catch (e: Throwable) { /* ошибка одного разговора не останавливает цикл */ }
                }
            }.also { it.start() }
        }
        // The queue lives only in memory, so operations queued before the process is killed are
        // not restored when the system restarts the service.
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing the flag first means the loop will not continue after take is interrupted.
        rabotaet = false
        // Clearing the reference lets a later start create a new thread.
        potok?.interrupt(); potok = null
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        private const val KANAL = "pomoshchnik"

        @Volatile var rabotaet = false
            private set
        /**
         * The queue has no capacity bound, so offer in sprosit does not reject operations.
         */
        private val ochered = LinkedBlockingQueue<Operaciya>()

        /** Ставит операцию в очередь на голосовой вопрос. */
        fun sprosit(o: Operaciya) { ochered.offer(o) }

        /**
         * Returns the saved preference, which defaults to false.
         */
        fun vklyuchen(c: Context) = c.getSharedPreferences("dengi", MODE_PRIVATE)
            .getBoolean("pomoshchnik", false)

        fun vklyuchit(c: Context) {
            // When Prilozhenie.vnutri returns true, nothing is saved and the service is not
            // started.
            if (Prilozhenie.vnutri(c)) return
            c.getSharedPreferences("dengi", MODE_PRIVATE).edit()
                .putBoolean("pomoshchnik", true).apply()
            c.startForegroundService(Intent(c, Pomoshchnik::class.java))
        }

        fun vyklyuchit(c: Context) {
            // The preference is cleared before the stop, whether or not the service is running.
            c.getSharedPreferences("dengi", MODE_PRIVATE).edit()
                .putBoolean("pomoshchnik", false).apply()
            c.stopService(Intent(c, Pomoshchnik::class.java))
        }
    }
}
