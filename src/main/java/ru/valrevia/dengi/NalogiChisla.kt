package ru.valrevia.dengi

/** Числа выбора режима. УСН-6 vs УСН-15 и пороги. */
object NalogiChisla {
    /**
     * Money is in minor units, hundredths: 240_000_000 is 2.4 million and 30_000_000 is 300,000.
     */
    const val NPD_LIMIT = 240_000_000L // 2.4 млн в минорных
    const val USN6 = 6
    const val USN15 = 15
    const val NDS_POROG_USN = 2_000_000_000L    // 20 млн, порог освобождения от НДС
    const val VZNOSY_FIKS_2026 = 5_739_000L    // фикс. взносы ИП УСН 2026
    const val VZNOSY_1PROC_POROG = 30_000_000L // 300 000
    const val VZNOSY_1PROC_MAX = 32_181_800L   // 321 818
    const val PATENT_LIMIT_2026 = 2_000_000_000L  // 20 000 000, лимит патента 2026
    // Ставки НПД: с юрлиц и с физлиц.
    const val NPD_YUR = 6
    const val NPD_FIZ = 4
}
