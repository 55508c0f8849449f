/*
 * Заглушка (stand-in) синтеза речи sherpa-onnx (com.k2fsa.sherpa.onnx): настоящий движок
 * и модель голоса здесь не достать. Здесь только то, что зовёт Rech.kt. generate() отдаёт
 * тишину, длина которой растёт с длиной текста (и с lengthScale, и обратно скорости):
 * звука речи она не синтезирует.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class OfflineTtsVitsModelConfig(
    val model: String = "",
    val tokens: String = "",
    val dataDir: String = "",
    val noiseScale: Float = 0.667f,
    val noiseScaleW: Float = 0.8f,
    val lengthScale: Float = 1.0f,
)

class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    val numThreads: Int = 1,
)

class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(
    assetManager: AssetManager? = null,
    val config: OfflineTtsConfig,
) {
    private val CHASTOTA = 22050
    // Примерно столько секунд занимает один знак текста при обычной скорости.
    private val NA_ZNAK = 0.07

    /** Тишина длиной «как прочитать text»: пустой текст — пустой звук. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val znakov = text.trim().length
        val sek = znakov * NA_ZNAK * config.model.vits.lengthScale / (if (speed > 0f) speed else 1f)
        return GeneratedAudio(FloatArray((sek * CHASTOTA).toInt()), CHASTOTA)
    }
}
