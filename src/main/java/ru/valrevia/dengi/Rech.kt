package ru.valrevia.dengi

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Локальный русский TTS на sherpa-onnx (модель «golos» из assets).
 * progret() — прогреть заранее; skazat() — произнести текст.
 */
object Rech {
    @Volatile
    private var tts: OfflineTts? = null
    /**
     * Fair lock: concurrent messages are spoken whole, one after another, in arrival order.
     */
    private val ochered = ReentrantLock(true) // сообщения проговариваем по одному

    /**
     * Synchronized so the warm-up thread and skazat never build two engines; on failure null is
     * returned and the next call retries.
     */
    @Synchronized
    private fun golos(c: Context): OfflineTts? {
        if (tts != null) return tts
        return runCatching {
            // espeak-ng-data нужны файлами (не ассетом) — копируем один раз
            val dataDir = File(c.filesDir, "golos-v1")
            val data = File(dataDir, "espeak-ng-data")
            // Only ru_dict is checked, so a copy interrupted before it is redone next time.
            if (!File(data, "ru_dict").exists()) kopirovat(c, "golos/espeak-ng-data", data)

            tts = OfflineTts(
                assetManager = c.assets,
                config = OfflineTtsConfig(
                    model = OfflineTtsModelConfig(
                        vits = OfflineTtsVitsModelConfig(
                            model = "golos/golos.onnx",
                            tokens = "golos/tokens.txt",
                            dataDir = data.absolutePath,
                            noiseScale = 0.45f,
                            noiseScaleW = 0.6f,
                            lengthScale = 1.12f,
                        ),
                        numThreads = 2,
                    ),
                ),
            )
            tts
        }.getOrNull()
    }

    /** Рекурсивно копирует папку/файл из assets на диск. */
    private fun kopirovat(c: Context, iz: String, v: File) {
        val ss = c.assets.list(iz) ?: emptyArray()
        // An empty listing is taken to mean a file.
        if (ss.isEmpty()) {                       // файл
            v.parentFile?.mkdirs()
            c.assets.open(iz).use { ins -> v.outputStream().use { ins.copyTo(it) } }
        } else {                                  // папка
            ss.forEach { kopirovat(c, "$iz/$it", File(v, it)) }
        }
    }

    /** Прогреть модель в фоне. */
    fun progret(c: Context) {
        Thread { golos(c) }.start()
    }

    /** Произнести tekst0; false — если идёт разговор или произнести не удалось. */
    fun skazat(c: Context, tekst0: String): Boolean {
        // Checked before the prefix and GolosDel, so neither path speaks during a call.
        if (Razgovor.idet(c)) return false                 // не вмешиваться в звонки/разговоры
        val tekst = GolosDel.sPrefiksom(GolosKomanda.nazvanie(c), tekst0)   // приставка по названию команды
        if (GolosDel.skazat(c, tekst)) return true   // сначала GolosDel; иначе sherpa (ниже)
        ochered.withLock {
            return try {
                val t = golos(c) ?: return false
                val fokus = Muzyka.vzyat(c)            // берём аудиофокус на время речи
                try {
                    // длинный текст — по фразам, чтобы начало звучало сразу
                    val frazy = Proiznoshenie.frazy(Translit.dlyaGolosa(tekst))   // латиницу — в русское произношение
                    for (f in frazy) {
                        // Checked before each phrase only; a phrase already playing runs to its
                        // end.
                        if (Razgovor.idet(c)) break      // позвонили во время чтения → замолчать
                        val audio = t.generate(text = f, sid = 0, speed = 1.0f)
                        proigrat(audio.samples, audio.sampleRate)
                    }
                } finally { Muzyka.otdat(c, fokus) }       // вернуть аудиофокус
                // Still true when a call cut reading short.
                true
            } catch (_: Throwable) { false }
        }
    }

    private fun proigrat(samples: FloatArray, chastota: Int) {
        if (samples.isEmpty()) return
        // Моно float PCM целиком в буфер (MODE_STATIC), usage — голосовой ассистент.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(chastota)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(samples.size * 4)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
            track.play()
            // play() returns at once in static mode; wait length/rate plus 120 ms before release,
            // e.g. 22050 samples at 22050 Hz sleep 1120 ms.
            Thread.sleep(samples.size * 1000L / chastota + 120)   // дождаться окончания
        } finally { track.release() }
    }
}
