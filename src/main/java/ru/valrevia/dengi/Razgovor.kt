/*
 * Reports whether a call or conversation is under way by checking the audio mode for in-call,
 * communication, ringtone or call-screening states.
 */
package ru.valrevia.dengi

import android.content.Context
import android.media.AudioManager

object Razgovor {
    /** Идёт ли сейчас звонок / разговор (по режиму аудио). */
    fun idet(c: Context): Boolean {
        return try {
            // A missing AudioManager counts as normal mode, so the answer is false.
            val m = c.getSystemService(AudioManager::class.java)?.mode ?: AudioManager.MODE_NORMAL
            m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION ||
                m == AudioManager.MODE_RINGTONE || m == AudioManager.MODE_CALL_SCREENING
        } catch (_: Exception) { false }
    }
}
