package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate

/**
 * Дела: что стоит проверить или настроить.
 *  - правила, прячущие много операций;
 *  - брони без квартиры в проекте;
 *  - договоры в операциях, которых нет среди карт.
 */
object Dela {
    const val MNOGO = 30 // столько скрытых записей у одного правила — повод его проверить

    /**
     * Cards come in a fixed order: rules, bookings, contracts. An empty list means nothing needs
     * attention.
     */
    fun spisok(c: Context): List<Delo> {
        val vse = mutableListOf<Delo>()
        val b = Baza.poluchit(c)

        // Правила, прячущие MNOGO и больше операций
        val pr = Pravila.vse(c).associateBy { it.id }
        // Hidden records name their rule as "|pr:<id>|" in the raw text. Records without a
        // readable id are not counted.
        val kolvo = b.skrytye()
            .mapNotNull { Regex("""\|pr:(\d+)\|""").find(it.syroe)?.groupValues?.get(1)?.toLongOrNull() }
            .groupingBy { it }.eachCount()
            .filter { it.value >= MNOGO }
        // An id missing from the rule list is still reported, as a deleted rule.
        for ((id, n) in kolvo) {
            val name = pr[id]?.let { "Правило «${it.soderzhit}»" } ?: "Удалённое правило"
            vse += Delo("⚠️", "$name прячет $n записей — они не считаются", "Проверить") {
                Navigaciya.vEshche("правило")
            }
        }

        // Брони без квартиры — только если за последние два месяца есть аренда
        if (Arenda.vse(c, null, LocalDate.now().minusMonths(2)).isNotEmpty()) {
            // Zero becomes null, so no card is added.
            val bezKvartiry = Arenda.bezTochki(c).takeIf { it > 0 }
            if (bezKvartiry != null) vse += Delo("🏠",
                "Брони без квартиры в проекте: $bezKvartiry — их доход не виден",
                "К квартирам",
            ) { Navigaciya.vVygodu("proekty") }
        }

        // Договоры из операций за год, которых нет среди карт
        val karty = Karty.vse(c)
        // Only non-hidden operations of the last 12 months are scanned. A contract counts when no
        // card has that number.
        val izv = Karty.dogovory(
            b.zaDniKromeSkrytyh(LocalDate.now().minusMonths(12), LocalDate.now())
        ).filter { (nom, _) -> karty.none { it.nomer == nom } }
            .size
        if (izv > 0) vse += Delo("📑",
            "Договоры в операциях без подписи: $izv (кредит? вклад? свой счёт?)"
                + " — переводы на них сейчас считаются тратами",
            "Подписать",
        ) { Navigaciya.vEshche("договор") }

        return vse
    }
}
