package ru.valrevia.dengi

/**
 * Латиница → русское произношение для озвучки (Rech): русский голос не читает
 * латинские буквы. Короткие слова заглавными (SMS, IP) читаются по буквам,
 * остальные — по звукам: «Ozon» → «Озон», «Yandex» → «Яндекс».
 */
object Translit {
    private val SLOVO = Regex("[A-Za-z]+")

    // Названия латинских букв — для аббревиатур.
    private val BUKVY = mapOf(
        'A' to "эй", 'B' to "би", 'C' to "си", 'D' to "ди", 'E' to "и", 'F' to "эф", 'G' to "джи",
        'H' to "эйч", 'I' to "ай", 'J' to "джей", 'K' to "кей", 'L' to "эл", 'M' to "эм", 'N' to "эн",
        'O' to "оу", 'P' to "пи", 'Q' to "кью", 'R' to "ар", 'S' to "эс", 'T' to "ти", 'U' to "ю",
        'V' to "ви", 'W' to "дабл ю", 'X' to "икс", 'Y' to "уай", 'Z' to "зед"
    )

    // Сочетания — раньше одиночных букв (порядок важен: длинные первыми).
    private val SOCHETANIYA = listOf(
        "shch" to "щ", "sch" to "щ", "tch" to "ч", "sh" to "ш", "ch" to "ч", "zh" to "ж",
        "kh" to "х", "ts" to "ц", "ph" to "ф", "th" to "т", "ck" to "к", "qu" to "кв",
        "ya" to "я", "yu" to "ю", "yo" to "ё", "ye" to "е", "ee" to "и", "oo" to "у",
        "ou" to "у", "ai" to "ай", "ei" to "ей", "oy" to "ой", "ay" to "ай"
    )

    private val ODNA = mapOf(
        'a' to "а", 'b' to "б", 'c' to "к", 'd' to "д", 'e' to "е", 'f' to "ф", 'g' to "г",
        'h' to "х", 'i' to "и", 'j' to "дж", 'k' to "к", 'l' to "л", 'm' to "м", 'n' to "н",
        'o' to "о", 'p' to "п", 'q' to "к", 'r' to "р", 's' to "с", 't' to "т", 'u' to "у",
        'v' to "в", 'w' to "в", 'x' to "кс", 'y' to "и", 'z' to "з"
    )

    /** Текст для голоса: каждое латинское слово заменено русским произношением. */
    fun dlyaGolosa(tekst: String): String = SLOVO.replace(tekst) { m -> slovo(m.value) }

    private fun slovo(s: String): String {
        // Аббревиатура: 2–4 заглавные буквы — по буквам.
        if (s.length in 2..4 && s.all { it.isUpperCase() }) {
            return s.map { BUKVY[it] ?: "" }.joinToString(" ")
        }
        val w = s.lowercase()
        val sb = StringBuilder()
        var i = 0
        while (i < w.length) {
            val para = SOCHETANIYA.firstOrNull { w.startsWith(it.first, i) }
            if (para != null) {
                sb.append(para.second); i += para.first.length; continue
            }
            val ch = w[i]
            // «y» в конце слова после согласной — «и», перед гласной — «й».
            if (ch == 'y' && i + 1 < w.length && w[i + 1] in "aeiou") sb.append("й")
            else if (ch == 'e' && i == w.length - 1 && w.length > 3) { /* немая «e» на конце */ }
            else sb.append(ODNA[ch] ?: ch.toString())
            i++
        }
        // Первая буква — заглавная, если была заглавной.
        return if (s[0].isUpperCase()) sb.toString().replaceFirstChar { it.uppercase() } else sb.toString()
    }
}
