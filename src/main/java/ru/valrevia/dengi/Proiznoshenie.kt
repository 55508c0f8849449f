package ru.valrevia.dengi

import java.util.Locale

/** Вычисленные варианты произношения для озвучки (без вида экрана).
 *
 *  Дата «5 июня» читается с падежом, который ставит ПРЕДЛОГ:
 *   после/с/со/от/до/около/кроме + дд мес → «пятого июня» (родительный),
 *   к/ко + дд мес → «пятому июня» (дательный), дд мес без предлога → «пятое июня» (именительный).
 *  Число в дате сами заменяем порядковым словом.
 *  Время: «15:00» → «15 ноль ноль», «14:35» → «14 35». */
object Proiznoshenie {

    /** Как склонять ОДНУ дату в тексте. */
    enum class Padezh { IM, ROD, DAT }

    /**
     * Minimum phrase length in characters used by skleit.
     */
    private const val KOROTKAYA = 14

    /**
     * Only genitive month names match, so «5 июнь» is left as is.
     */
    private val MESYACY = "января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря"

    // основы порядковых 1..20 (для 21-29 идём через десятки, см. poryadkovoe)
    private val OSNOVY = listOf(
        "", "перв", "втор", "трет", "четвёрт", "пят", "шест", "седьм", "восьм", "девят",
        "десят", "одиннадцат", "двенадцат", "тринадцат", "четырнадцат", "пятнадцат",
        "шестнадцат", "семнадцат", "восемнадцат", "девятнадцат", "двадцат"
    )

    /** Предлог/союз непосредственно перед датой в группе 1 → тот, кто задаёт падеж.
     *  «к/ко» требует дательный («пятому»), остальные (до, с, от…) — родительный. */
    private val DATA = Regex(
        "(?i)(?<![\\p{L}\\d])(?:(до|с|со|после|от|около|кроме|к|ко)\\s+)?(\\d{1,2})\\s+($MESYACY)"
    )

    /** Нумерованный пункт в начале предложения: «7. …» → «Седьмое, …». */
    private val NOMER = Regex("(^|[.!?]\\s+)(\\d{1,2})\\.\\s+")

    /** Порядковое числительное в грамматической форме (для даты и нумерованного списка):
     *  ИМ «пятое», РОД «пятого», ДАТ «пятому». Диапазон 1..31, иначе null. */
    fun poryadkovoe(n: Int, p: Padezh = Padezh.IM): String? {
        if (n !in 1..31) return null
        // 25 becomes «двадцать» plus the case form of 5, so only the last word declines.
        if (n in 21..29) return "двадцать ${poryadkovoe(n - 20, p)}"
        if (n == 31) return "тридцать ${poryadkovoe(1, p)}"   // 31 → «тридцать первое»
        val osnova = if (n == 30) "тридцат" else OSNOVY[n]
        // Only 3 takes the soft endings; 30 shares the regular ones with «тридцат».
        val muzhSkoe = n == 3   // мягкая основа: «третье/третьего/третьему»
        val okonch = when (p) {
            Padezh.IM -> if (muzhSkoe) "ье" else "ое"
            Padezh.ROD -> if (muzhSkoe) "ьего" else "ого"
            Padezh.DAT -> if (muzhSkoe) "ьему" else "ому"
        }
        return osnova + okonch
    }

    /** Текст → произносимый вид. Падеж даты уже согласован с предлогом. */
    fun podgotovit(t: String): String {
        var s = t
        // лишние символы → пробел
        s = ZNACHKI.replace(s, " ")

        // «5 июня» / «до 5 июня» → порядковое слово со склонением по предлогу.
        s = DATA.replace(s) { m ->
            val pred = m.groupValues[1].lowercase()
            // The preposition is lowercased only to pick the case; its original spelling is kept
            // in the output.
            val padezh = when (pred) {
                "" -> Padezh.IM
                "к", "ко" -> Padezh.DAT
                else -> Padezh.ROD   // до/с/со/после/от/около/кроме
            }
            // Two digits always parse; numbers outside 1..31, such as «45 мая», stay as they were.
            val slovo = poryadkovoe(m.groupValues[2].toInt(), padezh) ?: return@replace m.value
            ((if (m.groupValues[1].isNotEmpty()) m.groupValues[1] + " " else "") + slovo + " " + m.groupValues[3])
        }

        // нумерованный список: «7. Са» → «Седьмое, Са»
        s = NOMER.replace(s) { m ->
            val slovo = poryadkovoe(m.groupValues[2].toInt()) ?: return@replace m.value
            // Capitalized because it starts a sentence; the preceding punctuation in group 1 is
            // kept.
            m.groupValues[1] + slovo.replaceFirstChar { it.uppercase() } + ", "
        }

        // время с нулём перед минутами: «16:00» → «16 ноль ноль»; «14:35» → «14 35»
        s = s.replace(Regex("(\\d{1,2}):00(?!\\d)"), "$1 ноль ноль")
        s = s.replace(Regex("(\\d{1,2}):(\\d{2})"), "$1 $2")
        // «16 05» (часы + минуты с нулём) → «16 ноль 5»
        s = s.replace(Regex("(?<![\\d:])(\\d{1,2}) 0(\\d)(?!\\d)"), "$1 ноль $2")

        // тире и прочее в запятые/точки — голосом это паузы
        s = s.replace(" — ", ", ").replace("—", ", ").replace(" – ", ", ")
            .replace(":", ",").replace(";", ".").replace("…", ".")
            .replace("%", " процентов")
        // убираем пробелы перед знаками препинания
        s = s.replace(Regex("\\s+([,.!?])"), "$1")
        // «,,» / «.,» / лидирующие запятые после замен
        s = s.replace(Regex(",\\s*,"), ",").replace(Regex("([.!?]),"), "$1")
            .replace(Regex("^[,\\s]+"), "")
        // двойные пробелы
        s = s.replace(Regex("\\s+"), " ").trim()

        return s
    }

    /** Озвучиваемые предложения. */
    fun predlozheniya(t: String): List<String> =
        podgotovit(t).split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }

    /** Склеить подряд идущие предложения во фразы не короче [KOROTKAYA] символов; короткий хвост дописывается к последней. */
    fun skleit(kuski: List<String>): List<String> {
        // For ["Да.", "Хорошо.", "Завтра в пять."], «Да. Хорошо.» is 11 characters, so it merges
        // on into one 26-character phrase.
        val fazy = mutableListOf<String>()
        var tek = ""
        for (k in kuski) {
            tek = if (tek.isEmpty()) k else "$tek $k"
            if (tek.length >= KOROTKAYA) { fazy += tek; tek = "" }
        }
        if (tek.isNotEmpty()) {
            // A short tail with no earlier phrase stays on its own; empty input gives an empty
            // list.
            if (fazy.isNotEmpty() && tek.length < KOROTKAYA) fazy[fazy.size - 1] = "${fazy.last()} $tek"
            else fazy += tek
        }
        return fazy
    }

    /** Готовые фразы по одной строке. */
    fun frazy(t: String): List<String> = skleit(predlozheniya(t))

    /** Спецсимволы, которых нет в речи: заменяются пробелом. */
    private val ZNACHKI = Regex("[^\\p{L}\\p{N}\\s.,!?;:()%+\\-—–…'\"/]")
}
