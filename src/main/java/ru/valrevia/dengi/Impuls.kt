package ru.valrevia.dengi

import android.content.Context

/**
 * Разбор операций с маркетплейсов и подсказка проекта по словам.
 *
 *  1. База правил. Расходы на маркетплейсах делятся на «Работу»
 *     (разобранные или с кошелька ИП) и «Себе» (неразобранные);
 *     отдельно считаются неразобранные покупки, сделанные ночью.
 *
 *  2. Словарь проектов. Слово в описании → проект нужного типа. Лежит
 *     таблицей, в рантайме не меняется.
 */
object Impuls {

    // ── База правил ──────────────────────────────────────────────────

    data class Itog(
        val rabota: Long,
        val sebe: Long,
        val nochyu: Long,
        val shtuk: Int
    )

    private val MARKETPLEYS = Regex(
        """(?iu)ozon|озон|wildberries|вайлдберриз|\bwb\b|яндекс маркет|market\.yandex|мегамаркет|aliexpress|алиэкспресс|lamoda|ламода"""
    )

    fun etoMarketpleys(o: Operaciya): Boolean =
        o.kategoriya == "Маркетплейсы" ||
            MARKETPLEYS.containsMatchIn(o.opisanie)

    fun itog(ops: List<Operaciya>): Itog {
        /**
         * Income is never counted, even from a marketplace.
         */
        val rashody = ops.filter { !it.dohod && etoMarketpleys(it) }
        val nesort = // не разобрано и не ИП
            rashody.filter { it.proekt.isEmpty() && it.koshelek != "ip" }
        // ночь — с 23:00 до 05:00; операции без времени не учитываются
        val nochyu = nesort.filter {
            // The hour is the first two characters, so "23:40" counts as night, while "9:15"
            // yields "9:", fails to parse and is skipped.
            val h = it.vremya?.take(2)?.toIntOrNull()
            h != null && (h >= 23 || h < 5)
        }
        /**
         * Work is whatever is not unsorted: 1500 spent on marketplaces with 500 of it unsorted
         * gives rabota 1000.
         */
        val rabota = rashody.sumOf { it.summa } - nesort.sumOf { it.summa }
        /**
         * shtuk counts every marketplace expense, sorted or not.
         */
        return Itog(
            rabota = rabota,
            sebe = nesort.sumOf { it.summa },
            nochyu = nochyu.sumOf { it.summa },
            shtuk = rashody.size
        )
    }


    // ── Словарь проектов ─────────────────────────────────────────────
    //
    // Начало слова в описании → тип проекта. Предлагается первый
    // незакрытый корневой проект этого типа.

    val SLOVAR: Map<String, List<String>> = mapOf(
        "kvartira" to listOf(
            "бель", "полотен", "подушк", "одеял", "наволоч",
            "простын", "пододеяльн", "посуд", "сковород",
            "кастрюл", "чайник", "моющ", "чистящ", "туалетн",
            "бумаг", "мыл", "шампун", "гель для душ",
            "капсул", "лампочк", "плед", "тапочк", "вешалк",
            "фен", "утюг", "ершик", "губк", "освежит"
        ),
        "avtomaty" to listOf(
            "стакан", "крышк", "сироп", "зерн", "сливк",
            "сухое молок", "сахар", "мешалк", "декальцин",
            "трубочк"
        ),
        "smeny" to listOf(
            "держател", "ароматизатор", "омыват", "автомоб",
            "моторн", "антифриз", "видеорегистр",
            "щетк стекло", "дворник", "автозаряд"
        ),
        "zakazy" to listOf(
            "перфоратор", "шуруповерт", "сверл", "бит",
            "герметик", "смесител", "сифон", "дюбел",
            "саморез", "монтажн"
        )
    )

    /** Вернёт тип проекта по первой основе из словаря, с которой начинается слово в тексте. */
    fun tipPoSlovam(tekst: String): String? {
        // Normalised so the stems, written lowercase with "е", also match capitalised and "ё"
        // spellings.
        val t = tekst.lowercase().replace('ё', 'е')
        // mapOf keeps insertion order, so when stems of several types occur, the type listed
        // earlier in SLOVAR wins, whatever their position in the text.
        return SLOVAR.entries
            .firstOrNull { (_, slova) ->
                slova.any { s -> Regex("(?<![\\p{L}])${Regex.escape(s)}").containsMatchIn(t) }
            }?.key
    }

    fun predlozhit(tekst: String, proekty: List<Proekt>): Proekt? {
        val type = tipPoSlovam(tekst) ?: return null
        // Only open root projects qualify; the first in list order is returned, or null if none.
        return proekty.firstOrNull { it.tip == type && it.roditel.isEmpty() && !it.zakryt }
    }

    // ── Спросить ИИ — ЗАГЛУШКА ──────────────────────────────────────
    //
    // Пока всегда возвращает null.
    fun sprositIi(@Suppress("UNUSED_PARAMETER") c: Context, @Suppress("UNUSED_PARAMETER") vesch: String): String? =
        null
}
