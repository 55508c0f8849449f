/*
 * Заглушка (stand-in) движка распознавания речи sherpa-onnx (com.k2fsa.sherpa.onnx):
 * настоящий движок и его модели здесь не достать. Здесь только то, что зовёт Golos.kt.
 * Она честно принимает звук и считает его длину (для правил конца фразы), но слов в нём
 * не слышит: текст результата всегда пустой, ничего не выдумывается.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

class OnlineTransducerModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    val joiner: String = "",
)

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

/** Правило конца фразы: тишина после речи не короче minTrailingSilence (с) или фраза не короче minUtteranceLength (с). */
class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float,
)

class EndpointConfig(
    val rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    val rule2: EndpointRule = EndpointRule(true, 1.4f, 0.0f),
    val rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val enableEndpoint: Boolean = true,
    val endpointConfig: EndpointConfig = EndpointConfig(),
)

class OnlineRecognizerResult(val text: String)

/** Поток звука одной фразы: сколько секунд принято и сколько из них уже «декодировано». */
class OnlineStream {
    internal var prinyato = 0.0      // секунд звука всего
    internal var razobrano = 0.0     // секунд, прошедших decode
    internal var konec = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        if (sampleRate > 0) prinyato += samples.size.toDouble() / sampleRate
    }

    fun inputFinished() { konec = true }

    fun release() {}
}

class OnlineRecognizer(
    assetManager: AssetManager? = null,
    val config: OnlineRecognizerConfig,
) {
    // Кусок, который разбирает один decode (как у потокового движка — 0.32 с).
    private val KUSOK = 0.32

    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(s: OnlineStream): Boolean {
        val ostalos = s.prinyato - s.razobrano
        return ostalos >= KUSOK || (s.konec && ostalos > 0.0)
    }

    fun decode(s: OnlineStream) {
        s.razobrano = minOf(s.prinyato, s.razobrano + KUSOK)
    }

    /** Слов не слышно: результат всегда пустой. */
    fun getResult(s: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult("")

    /**
     * Конец фразы по правилам endpointConfig. Речи не распознано, значит весь разобранный
     * звук — тишина: срабатывают только правила без mustContainNonSilence.
     */
    fun isEndpoint(s: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val e = config.endpointConfig
        return listOf(e.rule1, e.rule2, e.rule3).any { p ->
            !p.mustContainNonSilence &&
                s.razobrano >= p.minTrailingSilence && s.razobrano >= p.minUtteranceLength &&
                (p.minTrailingSilence > 0f || p.minUtteranceLength > 0f)
        }
    }

    fun reset(s: OnlineStream) {
        s.prinyato = 0.0; s.razobrano = 0.0; s.konec = false
    }
}
