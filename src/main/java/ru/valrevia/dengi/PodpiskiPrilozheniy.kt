/*
 * Matches a fixed list of known services against the labels of installed launcher apps and against
 * spending operations whose text contains one of the service's keys. imena reads those labels from
 * the package manager, and its result is meant to be passed to sverit together with the
 * operations. sverit returns only services with a signal, sorted so that unexplained charges come
 * first.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent

/**
 * Сверка известных сервисов с установленными приложениями и со списаниями в операциях.
 * Сервис считается установленным, если имя приложения содержит первое слово названия сервиса
 * или совпадает с названием; списания ищутся по ключам в тексте операции.
 */
object PodpiskiPrilozheniy {

    /** (название сервиса, ключи для поиска в тексте операции) */
    val SERVISY: List<Pair<String, List<String>>> = listOf(
        "Кинопоиск" to listOf("kinopoisk", "кинопоиск"),
        "Яндекс Плюс" to listOf("yandex plus", "яндекс плюс", "plus.yandex", "yandex*plus"),
        "Яндекс Музыка" to listOf("yandex music", "яндекс музык"),
        "Okko" to listOf("okko"),
        "Иви" to listOf("ivi", "иви"),
        "START" to listOf("start.ru", "start "),
        "Wink" to listOf("wink"),
        "KION" to listOf("kion"),
        "Premier" to listOf("premier"),
        "more.tv" to listOf("more.tv", "moretv"),
        "Амедиатека" to listOf("amediateka", "амедиатек"),
        "Литрес" to listOf("litres", "литрес"),
        "VK Музыка" to listOf("vk music", "vk музык", "boom"),
        "Звук" to listOf("zvuk", "звук"),
        "СберПрайм" to listOf("sberprime", "сберпрайм"),
        "Telegram" to listOf("telegram premium"),
        "Яндекс Книги" to listOf("bookmate", "яндекс книги"),
        "Boosty" to listOf("boosty"),
        "ChatGPT" to listOf("openai", "chatgpt"),
        "Spotify" to listOf("spotify"),
        "YouTube" to listOf("youtube", "google*youtube"),
    )

    /**
     * spisaniy is the number of matched operations; vMesyac is their summed amount divided by 3.
     */
    data class Stroka(val servis: String, val ustanovleno: Boolean, val spisaniy: Int, val vMesyac: Long)

    /** Строки только по интересным сигналам: установлено и/или есть списания. */
    fun sverit(imenaPrilozheniy: List<String>, ops: List<Operaciya>): List<Stroka> =
        SERVISY.mapNotNull { (imya, klyuchi) ->
            val ustanovleno = imenaPrilozheniy.any { name ->
                name.contains(imya.substringBefore(' '), ignoreCase = true) ||
                    name.equals(imya, ignoreCase = true)
            }
            // Income operations are skipped. Description and raw text are joined with a space and
            // lowercased, and the keys are lowercase, so letter case never blocks a match.
            val pod = ops.filter { op ->
                !op.dohod && klyuchi.any { k ->
                    val blob = (op.opisanie + " " + op.syroe).lowercase()
                    // This is a literal substring test, so the '*' in keys such as "yandex*plus"
                    // must appear in the text as a character.
                    blob.contains(k)
                }
            }
            // Example: three charges of 300 give 900 / 3 = 300 per month, and the integer division
            // truncates. In the sort, false comes before true, so rows with charges but no
            // installed app lead, each group ordered by larger vMesyac.
            if (!ustanovleno && pod.isEmpty()) null
            else Stroka(
                servis = imya,
                ustanovleno = ustanovleno,
                spisaniy = pod.size,
                vMesyac = if (pod.isEmpty()) 0 else pod.sumOf { it.summa } / 3,
            )
        }.sortedWith(compareBy({ it.spisaniy <= 0 || it.ustanovleno }, { -it.vMesyac }))

    /**
     * Any failure while querying apps yields an empty list, and sverit then falls back to
     * operations only.
     */
    fun imena(c: Context): List<String> = runCatching {
        val pm = c.packageManager
        @Suppress("DEPRECATION")
        val apps = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        )
        // Several activities can share a label, so duplicate labels are dropped.
        apps.map { it.loadLabel(pm).toString() }.distinct()
    }.getOrElse { emptyList() }
}
