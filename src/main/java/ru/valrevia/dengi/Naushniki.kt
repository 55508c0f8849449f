package ru.valrevia.dengi

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Подключены ли наушники или гарнитура: проводные, USB или Bluetooth-
 * устройства вывода. При любой ошибке считаем, что не подключены.
 */
object Naushniki {
    /**
     * Any exception, including a missing audio service, yields false.
     */
    fun est(c: Context): Boolean = try {
        val am = c.getSystemService(AudioManager::class.java)
        am!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_USB_HEADSET
            ) || Build.VERSION.SDK_INT >= 31 && it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        }
    } catch (_: Throwable) { false }
}
