package ru.valrevia.dengi

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent

/**
 * Приглушение играющей музыки на время своего звука: [vzyat] берёт временный аудиофокус и, если
 * плеер продолжает играть, шлёт ему клавишу паузы; [otdat] отдаёт фокус и снова включает музыку,
 * если она играла до этого и сама не продолжилась.
 */
object Muzyka {

    /**
     * A key press is a down event and an up event with the same timestamp. Any failure is
     * swallowed.
     */
    private fun knopka(am: AudioManager, kod: Int) {
        try {
            val t = SystemClock.uptimeMillis()
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, kod, 0))
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, kod, 0))
        } catch (_: Throwable) {
        }
    }

    /** Результат [vzyat]: запрос фокуса для отдачи и признаки, что музыка шла и что мы её ставили на паузу. */
    class Fokus(val zapros: Any?, val igrala: Boolean, val pauzaKnopkoy: Boolean)

    /**
     * Берём временный аудиофокус; если музыка шла и через 400 мс всё ещё играет, ставим плеер
     * на паузу клавишей KEYCODE_MEDIA_PAUSE.
     */
    fun vzyat(c: Context): Fokus {
        val am = c.getSystemService(AudioManager::class.java) ?: return Fokus(null, false, false)
        var igrala = false
        try {
            igrala = am.isMusicActive
        } catch (_: Throwable) {
        }
        var zapros: Any? = null
        try {
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            am.requestAudioFocus(req)
            // This is set only after a successful request, so otdat abandons only focus that was
            // actually requested.
            zapros = req
        } catch (_: Throwable) {
        }
        var pauza = false
        if (igrala) {
            try {
                // This blocks the caller for 400 ms so the player can pause itself on focus loss.
                // The pause key is sent only if the music keeps playing.
                Thread.sleep(400)
            } catch (_: InterruptedException) {
            }
            if (am.isMusicActive) {
                knopka(am, KeyEvent.KEYCODE_MEDIA_PAUSE)
                pauza = true
            }
        }
        return Fokus(zapros, igrala, pauza)
    }

    /** Отдаём фокус и, если музыка играла, а после паузы сама не продолжилась, шлём play. */
    fun otdat(c: Context, f: Fokus?) {
        val am = c.getSystemService(AudioManager::class.java) ?: return
        try {
            val z = f?.zapros
            if (z is AudioFocusRequest) am.abandonAudioFocusRequest(z)
        } catch (_: Throwable) {
        }
        if (f != null && f.igrala) {
            try {
                // After our own pause, play can follow soon. Otherwise we wait longer, so a player
                // that resumes by itself is not also sent play.
                Thread.sleep(if (f.pauzaKnopkoy) 200L else 900L)
            } catch (_: InterruptedException) {
            }
            if (!am.isMusicActive) knopka(am, KeyEvent.KEYCODE_MEDIA_PLAY)
        }
    }
}
