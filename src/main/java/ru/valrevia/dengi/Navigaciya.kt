/*
 * Keeps app navigation as Compose snapshot state in a single shared object, so any screen reading
 * these fields recomposes when code switches tabs. Besides the open tab it holds two extra values:
 * a section for the "podpiski" tab and a search word for the "eshche" tab. The helpers fill in
 * that extra value first and set the tab last. KARTA is a fixed catalogue of features that nayti
 * ranks against a free-text query, and otkryt jumps to a chosen entry.
 */
package ru.valrevia.dengi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Состояние выбранной вкладки — переключается из кода (по кнопкам и по найденному).
object Navigaciya {
    // Открытая вкладка; null — ничего не выбрано
    var vkladka by mutableStateOf<String?>(null)

    // В какой раздел зайти на вкладке выгод ("podpiski")
    var razdelVygody by mutableStateOf<String?>(null)

    // Слово для поиска на вкладке «ещё»
    var poiskEshche by mutableStateOf<String?>(null)

    // Открыть вкладку «ещё» с поиском по слову
    fun vEshche(slovo: String) {
        // The word stays set after the tab changes; nothing here clears it.
        poiskEshche = slovo
        vkladka = "eshche"
    }

    // Открыть вкладку выгод на нужном разделе
    fun vVygodu(r: String) {
        // Any string is accepted; it is not checked against the razdel values in KARTA.
        razdelVygody = r
        vkladka = "podpiski"
    }

    // Карта возможностей — что умеет приложение и как туда попасть
    data class Funkciya(val imya: String, val slova: String, val vkladka: String,
                        val razdel: String?, val gde: String)

    /**
     * Each entry has a display name, a space-separated keyword string for matching, the target
     * tab, a section, and a human-readable path. Only otkryt reads the section, and only for
     * "podpiski" entries. The "celi" entries have a null section.
     */
    val KARTA = listOf(
        Funkciya("🏦 Т-Бизнес: счёт ИП по API (токен)",
            "т-бизнес тинькофф бизнес api токен счет ип выписка", "eshche", "tbiznes", "Ещё → Т-Бизнес"),
        Funkciya("💳 Мои карты, счета и договоры (кредит, вклад, инвесткопилка)",
            "карта счет номер подписать копилка мои карты договор кредит вклад инвесткопилка свой перевод внутренний", "eshche", "karty", "Ещё → Мои карты, счета и договоры"),
        Funkciya("🧭 Правила: копилки, округления, налоги ИП",
            "правило копилка округление 4475 налоги распределить", "eshche", "pravila", "Ещё → Правила распределения"),
        Funkciya("📥 Загрузить выписку банка",
            "выписка справка движение средств pdf excel 1с csv тинькофф т-банк сбер загрузить импорт привязать", "eshche", "fayly", "Ещё → Выписка из банка"),
        Funkciya("📋 Загруженные выписки (журнал, отмена)",
            "журнал загрузки выписки отменить", "eshche", "fayly", "Ещё → Выписка из банка"),
        Funkciya("💰 Мои счета: остатки, кредитки, наличные",
            "остаток баланс счета счёт карта кредитка кредитная наличные сколько денег деньги сейчас лимит", "eshche", "ostatki", "Ещё → Мои счета"),
        Funkciya("💾 Резервная копия и выгрузка в Excel",
            "копия резерв excel выгрузка восстановить", "eshche", "fayly", "Ещё → Файлы"),
        Funkciya("👨‍👩‍👧 Семейный бюджет",
            "семья жена муж синхронизация общий бюджет", "eshche", "semya", "Ещё → Семейный бюджет"),
        Funkciya("💼 ИП: режим, ФИО, «только личное»",
            "ип самозанят усн налог фио переводы себе", "eshche", "ip", "Ещё → ИП / самозанятость"),
        Funkciya("💼 Где деньги ИП, взять себе, книга доходов",
            "ип деньги ип взять себе куда книга доходов сроки налоги 6 15 агент управление", "podpiski", "biznes", "Проекты и ИП → ИП"),
        Funkciya("💰 Доход в месяц, дни зарплаты, «можно сегодня»",
            "зарплата доход можно сегодня перерасход дни", "eshche", "zarplata", "Ещё → Зарплата"),
        Funkciya("🏦 Банки: уведомления, СМС, проверка разбора",
            "банки уведомления смс пуши доступ", "eshche", "banki", "Ещё → Банки"),
        Funkciya("🎤 Голос: «на что?»",
            "голос микрофон вопрос вслух наушники", "eshche", "golos", "Ещё → Голос"),
        Funkciya("📊 Проекты: такси, кофемашины, квартиры",
            "проект кофемашин автомат стакан такси смена квартир окупаемость выхлоп", "podpiski", "proekty", "Проекты и ИП → Проекты"),
        Funkciya("⚠️ Долги и риски, приставы, ЖКХ",
            "долг кредит пени жкх фссп пристав суд приказ банкротство", "podpiski", "riski", "Проекты и ИП → Долги и риски"),
        Funkciya("🔁 Подписки",
            "подписки отменить списание", "podpiski", "podpiski", "Проекты и ИП → Подписки"),
        Funkciya("🐷 Копилки",
            "копилка цель накопить", "celi", null, "Ещё → Дополнительно → Копилки и долги"),
        Funkciya("🤝 Долги друзьям",
            "должен вернул долг друг", "celi", null, "Ещё → Дополнительно → Копилки и долги"),
        Funkciya("💳 Оплата аренды машины из банка (аренда + залог)",
            "платеж платёж аренда машина авто залог списание настройки такси", "podpiski", "proekty", "Проекты и ИП → Проекты → Такси"),
        Funkciya("🔐 Квартиры: брони RC, оплаты, залоги, коммуналка",
            "залог оплачен оплата бронь гость квартира посуточно долгосрок коммуналка штраф реалти",
            "podpiski", "proekty", "Проекты и ИП → Проекты → Посуточная аренда")
    )

    /**
     * Returns every KARTA entry that matches at least one query word, with the best matches first.
     */
    fun nayti(zapros: String): List<Funkciya> {
        // Both sides get the same normalisation (lower case, ё to е), so "Счёт" matches "счет".
        // Words shorter than two characters are dropped. A blank query therefore leaves no words,
        // and the result is an empty list.
        val slova = zapros.lowercase().replace('ё', 'е').split(Regex("\\s+")).filter { it.length >= 2 }
        return KARTA.map { f ->
            val hay = (f.imya + " " + f.slova).lowercase().replace('ё', 'е')
            // The score counts how many query words have their first five characters somewhere in
            // the name plus keywords. For "залоги квартиры" the stems are "залог" and "кварт", so
            // the apartments entry scores 2 and the car-rent payment entry scores 1. Words of five
            // letters or fewer are compared whole.
            val score = slova.count { s -> hay.contains(s.take(5)) }
            f to score
        }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    /**
     * Only "podpiski" entries change razdelVygody; for other tabs its old value is left as is.
     * poiskEshche is never set here.
     */
    fun otkryt(f: Funkciya) {
        vkladka = f.vkladka
        if (f.vkladka == "podpiski") razdelVygody = f.razdel
    }
}
