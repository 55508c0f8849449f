package ru.valrevia.dengi

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

/**
 * Распознавание речи на телефоне (sherpa-onnx).
 * Один сервис для всего приложения: [podgotovit], [odnaFraza],
 * [nachat]/[zakonchit] с живым [tekst]/[chastichno].
 * Если модель не запустилась или микрофон не включился — состояние
 * [Sostoyanie.OSHIBKA] и текст в [oshibka].
 */
object Golos {

    /**
     * The same 16 kHz rate drives the feature extractor, AudioRecord and acceptWaveform, so
     * changing it in one place alone would feed audio at a rate the recognizer does not expect.
     */
    private const val CHASTOTA = 16000

    enum class Sostoyanie { NET_MODELI, GOTOVLYU, GOTOV, SLUSHAYU, OSHIBKA }

    var sostoyanie by mutableStateOf(Sostoyanie.NET_MODELI)
    /** Распознанный текст законченных фраз (обновляется по мере речи). */
    var tekst by mutableStateOf("")
    /** Черновик текущей фразы — пока человек ещё не замолчал. */
    var chastichno by mutableStateOf("")
    var oshibka by mutableStateOf("")

    @Volatile private var asr: OnlineRecognizer? = null
    /**
     * Read only while the recognizer is being built; once asr is set, changing the folder has no
     * effect.
     */
    @Volatile var papka: String = "rech"
    @Volatile private var prichina = ""
    private val glavnyy = Handler(Looper.getMainLooper())

    /** Вызывается с true, когда мы берём микрофон, и с false, когда отпускаем. */
    @Volatile var mikrofonZanyat: ((Boolean) -> Unit)? = null
    /**
     * Written by zakonchit/otmenit and polled by the recording thread; volatile makes the loop see
     * the change.
     */
    @Volatile private var slushaem = false
    @Volatile private var seans = 0
    private var zhdatItog: ((String) -> Unit)? = null

    fun podgotovit(c: Context, potom: (() -> Unit)? = null) {
        if (asr != null) {
            // модель уже в памяти — идущую запись не обрываем
            if (sostoyanie != Sostoyanie.SLUSHAYU) sostoyanie = Sostoyanie.GOTOV
            potom?.invoke()
            return
        }
        // A call made while loading is already under way returns without ever running its potom.
        if (sostoyanie == Sostoyanie.GOTOVLYU) return
        sostoyanie = Sostoyanie.GOTOVLYU
        // The loading thread keeps the application context, never the caller's context.
        val ctx = c.applicationContext
        Thread {
            val ok = zagruzit(ctx) != null
            glavnyy.post {
                if (ok) {
                    sostoyanie = Sostoyanie.GOTOV
                    potom?.invoke()
                } else {
                    sostoyanie = Sostoyanie.OSHIBKA
                    oshibka = "Распознавание речи не запустилось на этом телефоне ($prichina) — пишите текстом"
                }
            }
        }.start()
    }

    /** Пробуем запустить движок; null = не получилось, причина в [prichina]. */
    @Synchronized
    fun zagruzit(c: Context): OnlineRecognizer? {
        // Under @Synchronized, concurrent callers build at most one recognizer; later calls reuse
        // it.
        asr?.let { return it }
        try {
            val r = OnlineRecognizer(
                assetManager = c.applicationContext.assets,
                config = OnlineRecognizerConfig(
                    featConfig = FeatureConfig(sampleRate = CHASTOTA, featureDim = 80),
                    modelConfig = OnlineModelConfig(
                        transducer = OnlineTransducerModelConfig(
                            encoder = "$papka/encoder.int8.onnx",
                            decoder = "$papka/decoder.onnx",
                            joiner = "$papka/joiner.int8.onnx"
                        ),
                        tokens = "$papka/tokens.txt",
                        numThreads = 1,
                        provider = "cpu"
                    ),
                    enableEndpoint = true,
                    endpointConfig = EndpointConfig(
                        rule1 = EndpointRule(false, 6.0f, 0.0f),   // 6 с тишины, даже если речи не было
                        rule2 = EndpointRule(true, 1.2f, 0.0f),    // пауза 1.2 с после речи
                        rule3 = EndpointRule(false, 0.0f, 15.0f)   // фраза длиннее 15 с
                    )
                )
            )
            asr = r
            return r
        } catch (e: Throwable) {
            // Only the exception class name is kept; it goes into the user-visible oshibka text.
            prichina = e.javaClass.simpleName
            return null
        }
    }

    /**
     * Одна фраза с микрофона и возврат текста. AudioRecord блокирует
     * вызывающий поток, так что вызывать с фонового потока.
     * Пусто = микрофон не дался или тишина. О начале и конце записи
     * сообщает через [mikrofonZanyat].
     */
    fun odnaFraza(c: Context, maxSek: Int = 7): String {
        // Returns empty while continuous dictation holds the microphone.
        if (slushaem) return ""              // уже слушаем что-то своё
        val r = zagruzit(c) ?: return ""
        mikrofonZanyat?.invoke(true)
        try {
            return odnaFrazaSlushat(r, maxSek)
        } finally {
            mikrofonZanyat?.invoke(false)
        }
    }

    /** Starts recording; a recorder that fails to start is released before the error goes on. */
    private fun AudioRecord.zapustit() = apply {
        try { startRecording() } catch (e: Exception) { release(); throw e }
    }

    private fun odnaFrazaSlushat(r: OnlineRecognizer, maxSek: Int): String {
        val srate = CHASTOTA
        // The floor is 16000/10*2 = 3200 bytes, which is 100 ms of 16-bit mono; doubling it gives
        // AudioRecord at least 200 ms of headroom.
        val bufM = maxOf(AudioRecord.getMinBufferSize(
            srate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ), srate / 10 * 2)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, srate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufM * 2).zapustit()
        } catch (e: Exception) { null } ?: return ""
        val stream = r.createStream()
        val bufS = ShortArray(srate / 10)    // 100 мс
        var itog = ""
        // maxSek is measured as wall time; 7 gives a 7000 ms deadline even if no audio arrives.
        val konets = System.currentTimeMillis() + maxSek * 1000L
        try {
            while (System.currentTimeMillis() < konets) {
                val n = rec.read(bufS, 0, bufS.size)
                // A failed or empty read is retried until the deadline.
                if (n <= 0) continue
                // Scales 16-bit PCM to [-1, 1): -32768 becomes -1.0 and 32767 about 0.99997.
                val fbuf = FloatArray(n) { bufS[it] / 32768.0f }
                stream.acceptWaveform(fbuf, sampleRate = srate)
                while (r.isReady(stream)) r.decode(stream)
                itog = r.getResult(stream).text.lowercase()
                // пауза после речи — фраза целиком, тайм-аут можно не ждать
                if (r.isEndpoint(stream) && itog.isNotBlank()) break
            }
        } finally {
            // Failures in stop/release are swallowed so the stream is still released.
            try { rec.stop(); rec.release() } catch (_: Exception) {}
            stream.release()
        }
        return itog.trim()
    }

    /** Начать записывать речь (сначала подготовив модель). */
    fun nachat(c: Context) {
        podgotovit(c) { zapusk() }
    }

    private fun zapusk() {
        // Only reached through podgotovit's success path, so asr is normally set.
        val r = asr ?: return
        tekst = ""; chastichno = ""; oshibka = ""
        val moy = ++seans
        slushaem = true
        sostoyanie = Sostoyanie.SLUSHAYU
        Thread {
            mikrofonZanyat?.invoke(true)
            // даём микрофону освободиться, если его кто-то держал
            try { Thread.sleep(if (mikrofonZanyat != null) 400L else 0L) } catch (_: Exception) {}
            val srate = CHASTOTA
            val bufM = maxOf(AudioRecord.getMinBufferSize(
                srate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            ), srate / 10 * 2)
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, srate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufM * 2).zapustit()
            } catch (e: Exception) { null }
            if (rec == null) {
                mikrofonZanyat?.invoke(false)
                // slushaem is cleared here too, so a later nachat can start again.
                glavnyy.post { oshibka = "Микрофон не включился"; sostoyanie = Sostoyanie.OSHIBKA; slushaem = false }
                return@Thread
            }
            val stream = r.createStream()
            val bufS = ShortArray(srate / 10)    // 100 мс
            var fraza = ""
            try {
                // Runs until zakonchit or otmenit clears slushaem, or a newer session starts;
                // endpoints alone never stop it.
                while (slushaem && seans == moy) {
                    val n = rec.read(bufS, 0, bufS.size)
                    if (n <= 0) continue         // нет данных — крутимся, slushaem проверит
                    val fbuf = FloatArray(n) { bufS[it] / 32768.0f }
                    stream.acceptWaveform(fbuf, sampleRate = srate)
                    while (r.isReady(stream)) r.decode(stream)
                    val ch = r.getResult(stream).text.lowercase()
                    if (r.isEndpoint(stream)) {
                        // пауза: фраза закончилась — переносим её в "готовое"
                        // и сбрасываем поток для следующей (непрерывная диктовка)
                        if (ch.isNotBlank()) fraza = (fraza + " " + ch).trim()
                        // After an endpoint the stream starts empty, so each phrase is appended to
                        // fraza exactly once.
                        r.reset(stream)
                        val gotovo = fraza
                        glavnyy.post { tekst = gotovo; chastichno = "" }
                    } else {
                        // fraza keeps changing on this thread; the lambda must capture a fixed
                        // copy.
                        val kopim = fraza        // снимок на момент отправки в главный поток
                        glavnyy.post { tekst = kopim; chastichno = ch }
                    }
                }
                // хвост — то, что не успел договорить до "стоп"
                stream.acceptWaveform(FloatArray(srate / 2), sampleRate = srate)
                stream.inputFinished()
                while (r.isReady(stream)) r.decode(stream)
                val hvost = r.getResult(stream).text.lowercase()
                if (hvost.isNotBlank()) fraza = (fraza + " " + hvost).trim()
            } finally {
                try { rec.stop(); rec.release() } catch (_: Exception) {}
                stream.release()
                // Always signals release, even when decoding throws.
                mikrofonZanyat?.invoke(false)
            }
            val itog = fraza
            glavnyy.post {
                if (seans == moy) { tekst = itog; chastichno = "" }
                // The callback fires once and is cleared; after otmenit it is null, so nothing is
                // reported.
                zhdatItog?.invoke(itog); zhdatItog = null
            }
        }.start()
    }

    /** Отпустили кнопку — дать дописать хвост и вернуть итог в [potom]. */
    fun zakonchit(potom: (String) -> Unit = {}) {
        // Set before stopping the loop so the final post finds the callback.
        zhdatItog = potom
        slushaem = false
        // The state turns GOTOV at once, while the tail is still being decoded on the recording
        // thread.
        if (sostoyanie == Sostoyanie.SLUSHAYU) sostoyanie = Sostoyanie.GOTOV
    }

    /** Отмена записи — без итога. */
    fun otmenit() {
        zhdatItog = null
        slushaem = false
        seans++
        tekst = ""; chastichno = ""
        if (sostoyanie == Sostoyanie.SLUSHAYU) sostoyanie = Sostoyanie.GOTOV
    }
}
