/*
 * Holds fixed lists of expense and income categories, each with a name, an emoji and lowercase
 * keywords, and picks a category name for the free text of an operation. uznat first applies two
 * special patterns to expenses. It then normalises the text, splits it into tokens and walks the
 * expense or income list in order, returning the first category with a matching keyword, or a
 * catch-all name if none matches. emoji maps a category name back to its emoji by searching both
 * lists. The lists are built once and never changed, so the functions hold no state and can be
 * called in any order.
 */
package ru.valrevia.dengi

/**
 * uznat can never return a category whose keyword list is empty, such as "Взял себе из ИП" or
 * "Доход от ИП". The exceptions are PROCHEE and PROCHIE_DOHODY, which it returns as the fallback
 * when no keyword matches.
 */
object Kategorii {

    /**
     * Fallback name for expenses. It is also the last entry of RASHODY, so it has an emoji that
     * the emoji function can find.
     */
    const val PROCHEE = "Прочее"
    /**
     * Fallback name for income. It is also the last entry of DOHODY, with the emoji "＋".
     */
    const val PROCHIE_DOHODY = "Прочие доходы"

    /**
     * Order is priority: uznat returns the first category with a matching keyword, so earlier
     * entries win. "кофе" is checked under cafes before "лента" is checked under groceries, and
     * the car and spot rents come before "Авто" and the "аренд" of "Дом и ЖКХ".
     * Keywords must be lowercase, since the text is lowercased before matching.
     */
    val RASHODY = listOf(
        Kategoriya("Возврат залога", "🔁", false,
            listOf("возврат залог", "вернул залог", "залог вернул", "возврат депозит")),
        Kategoriya("Вложения в проект", "🏗", false,
            listOf("вложил в", "купил кофемашин", "покупка оборудования")),
        Kategoriya("Аренда авто", "🚗", false,
            listOf("аренда машин", "аренда авто", "аренду машин")),
        Kategoriya("Аренда места", "📍", false,
            listOf("аренда места", "аренда точк")),
        Kategoriya("Кафе и доставка", "☕", false,
            listOf("dodo", "kfc", "rostics", "burger", "vkusno", "teremok", "shokoladnica",
                "coffee", "kofe", "cofix", "yandex eda", "eda.yandex", "delivery", "samokat",
                "starbucks", "tanuki", "yakitoriya", "subway", "shaurma", "pizza", "sushi",
                "restoran", "cafe", "kafe", "stolovaya", "кофе", "кофейн", "кафе", "ресторан",
                "обед", "ужин", "завтрак", "доставк", "пицц", "шаурм", "суши", "роллы",
                "бургер", "макдон", "вкусно", "kfc", "ростикс",
                "=бар", "=бары", "столов", "самокат", "яндекс еда", "деливери")),
        Kategoriya("Продукты", "🛒", false,
            listOf("lenta", "pyaterochka", "pyaterochk", "5ka", "magnit", "perekrestok",
                "perekrest", "vkusvill", "auchan", "ashan", "dixy", "diksi", "okey", "o'key",
                "spar", "svetofor", "fixprice", "fix price", "metro c&c", "globus", "verny",
                "karusel", "billa", "bristol", "krasnoe", "producty", "produkty", "продукт",
                "магазин", "пятерочк", "пятёрочк", "магнит", "перекрест", "ашан", "лента",
                "дикси", "вкусвилл", "окей", "spar", "спар", "светофор", "fix price", "фикс прайс",
                "хлеб", "молок", "мясо", "овощ", "фрукт", "рынок")),
        Kategoriya("Транспорт", "🚕", false,
            listOf("яндекс go", "яндекс.go", "яндекс такси", "ситимобил", "yandex go", "yandex.go",
                "yandex taxi", "yandex.taxi", "taxi", "uber", "citymobil", "metro", "mosgortrans", "transport",
                "rzd", "aeroflot", "pobeda", "s7", "tutu", "delimobil", "belkacar",
                "такси", "метро", "автобус", "трамва", "троллейбус", "проезд", "электричк",
                "поезд", "билет на поезд", "самолет", "самолёт", "авиабилет", "каршеринг",
                "тройк")),
        Kategoriya("Авто", "⛽", false,
            listOf("azs", "lukoil", "rosneft", "gazpromneft", "tatneft", "shell", "bp ",
                "teboil", "neste", "parking", "parkovka", "avtomoyka", "бензин", "заправк",
                "топлив", "азс", "лукойл", "роснефт", "газпромнефт", "мойк", "шиномонтаж",
                "автосервис", "запчаст", "парковк", "штраф", "осаго", "каско", "аренда машин", "аренда авто")),
        Kategoriya("Дом и ЖКХ", "🏠", false,
            listOf("leroy", "leroymerlin", "ikea", "obi", "hoff", "zhkh", "gku", "mosenergo",
                "energosbyt", "аренд", "квартплат", "коммунал", "жкх", "=свет", "за свет",
                "электричеств", "=газ", "за газ", "за воду", "отоплен", "ремонт", "мебел",
                "икеа", "леруа", "хозтовар", "бытов", "уборк")),
        Kategoriya("Связь и интернет", "📱", false,
            listOf("mts", "beeline", "megafon", "tele2", "rostelecom", "yota", "dom.ru",
                "телефон", "связь", "интернет", "мобильн", "мтс", "билайн", "мегафон", "теле2",
                "tele2", "ростелеком")),
        Kategoriya("Подписки", "🔁", false,
            listOf("yandex plus", "yandex.plus", "plus.yandex", "kinopoisk", "ivi", "okko",
                "kion", "wink", "more.tv", "premier", "spotify", "apple.com", "google", "litres",
                "bookmate", "vk music", "vk combo", "sberprime", "подписк", "яндекс плюс",
                "кинопоиск", "иви", "okko", "окко", "кион", "вк музык", "spotify", "сберпрайм",
                "прайм", "start", "литрес", "букмейт")),
        Kategoriya("Здоровье", "💊", false,
            listOf("apteka", "zdravcity", "rigla", "36,6", "aptek", "gorzdrav", "invitro",
                "gemotest", "klinika", "stomat", "аптек", "лекарств", "таблетк", "врач",
                "анализ", "стоматолог", "зубн", "клиник", "больниц", "массаж")),
        Kategoriya("Одежда и обувь", "👕", false,
            listOf("wildberries", "lamoda", "zara", "hm ", "gloria", "ostin", "sportmaster",
                "befree", "kari", "ecco", "одежд", "обув", "куртк", "джинс", "кроссовк",
                "футболк", "платье", "wildberries", "вайлдберриз", "ламода")),
        Kategoriya("Красота", "💇", false,
            listOf("стрижк", "парикмахер", "маникюр", "косметик", "барбер", "салон")),
        Kategoriya("Дети", "🧸", false,
            listOf("садик", "детск", "школ", "кружок", "секци", "игрушк", "подгузник", "памперс")),
        Kategoriya("Развлечения", "🎬", false,
            listOf("kino", "cinema", "steam", "playstation", "xbox", "karo", "formula kino",
                "kassir", "ticketland", "afisha", "кино", "театр", "концерт", "игр", "боулинг",
                "музей", "развлечен", "отдых", "путешеств", "отель", "гостиниц")),
        Kategoriya("Образование", "📚", false,
            listOf("курс", "учеб", "книг", "репетитор", "обучен")),
        Kategoriya("Животные", "🐾", false,
            listOf("корм", "ветеринар", "зоомагазин", "собак", "кошк", "=кот", "=коту")),
        Kategoriya("Подарки", "🎁", false,
            listOf("подарок", "подарк", "цвет", "букет")),
        Kategoriya("Кредиты и долги", "🏦", false,
            listOf("=кредит", "=кредита", "=кредиту", "по кредит", "погашени", "ипотек", "долг",
                "рассрочк", "займ", "процент")),
        Kategoriya("Налоги и сборы", "🧾", false,
            listOf("налог", "госпошлин", "пошлин", "фнс")),
        Kategoriya("Переводы людям", "👤", false,
            listOf("перевел", "перевёл", "перевод", "скинул", "отправил")),
        Kategoriya("Маркетплейсы", "📦", false,
            listOf("ozon", "aliexpress", "yandex market", "market.yandex", "megamarket", "avito",
                "озон", "ozon", "маркетплейс", "aliexpress", "алиэкспресс", "яндекс маркет", "маркет")),
        Kategoriya("Наличные", "💵", false,
            listOf("наличн", "снял", "банкомат")),
        Kategoriya("Комиссии банка", "💸", false,
            listOf("комисси", "плата за обслуж", "плата за уведомл", "плата за смс",
                "обслуживание карт", "смс-информ", "смс информ", "услуга уведомлен", "оповещени")),
        Kategoriya("Спорт", "🏋️", false,
            listOf("фитнес", "fitness", "спортзал", "бассейн", "тренаж", "worldclass", "world class",
                "ddx", "x-fit", "йога", "секция спорт")),
        Kategoriya("Взял себе из ИП", "💼", false, emptyList()),
        Kategoriya("Вложил в ИП", "💼", false, emptyList()),
        Kategoriya("Аренда собственнику", "🔑", false,
            listOf("аренда собственник", "собственнику", "хозяйке", "хозяину")),
        Kategoriya("Возврат залога", "🔓", false,
            listOf("возврат залог")),
        Kategoriya("Залог (вернётся)", "🔒", false,
            listOf("залог")),
        Kategoriya("Списано из залога", "🔓", false, emptyList()),
        Kategoriya("Сырьё и материалы", "🧪", false,
            listOf("сырье", "сырьё", "ингредиент", "стаканчик", "материал")),
        Kategoriya("Ремонт и обслуживание", "🔧", false,
            listOf("обслуживан", "=то", "ремонт", "запчаст")),
        Kategoriya(PROCHEE, "•", false, emptyList())
    )

    /**
     * Matched the same way as RASHODY, so order is priority here too. "=залог" in the first "Залог
     * гостя" is tried before "депозит" in the second entry of the same name, and "возврат" sends
     * any refund wording to "Возвраты и кешбэк" before "Продажи" is tried. The third constructor
     * argument is true for every income entry and false for every expense entry.
     */
    val DOHODY = listOf(
        Kategoriya("Кредит получен", "🏦", true,
            listOf("выдача кредит", "зачисление кредит", "предоставление кредит", "кредитные средства",
                "выдача займ", "=транш")),
        Kategoriya("Залог гостя", "🔐", true,
            listOf("=залог", "залог за", "депозит за")),
        Kategoriya("Зарплата", "💼", true,
            listOf("зарплат", "зп", "аванс", "оклад", "премия", "премию", "получк")),
        Kategoriya("Подработка", "🛠", true,
            listOf("подработк", "халтур", "заказ", "клиент", "смена", "смену", "чаевые", "чаев", "такси")),
        Kategoriya("Возвраты и кешбэк", "↩️", true,
            listOf("кешбэк", "кэшбэк", "кешбек", "возврат", "вернули", "компенсац")),
        Kategoriya("Подарки и переводы", "🎁", true,
            listOf("подарил", "подарила", "подарили", "перевели", "скинули", "прислал", "прислала", "прислали")),
        Kategoriya("Продажи", "🏷", true,
            listOf("продал", "продала", "продажа", "авито")),
        Kategoriya("Проценты и вклады", "📈", true,
            listOf("процент", "вклад", "дивиденд", "накопительн")),
        Kategoriya("Доход от ИП", "💼", true, emptyList()),
        Kategoriya("Аренда квартиры", "🏠", true,
            listOf("за проживание", "аренда кварт", "посуточн")),
        Kategoriya("Залог гостя", "🔐", true,
            listOf("залог гост", "депозит")),
        Kategoriya("Штраф с гостя", "⚖️", true,
            listOf("штраф с гост", "за ущерб", "за порчу")),
        Kategoriya("Коммуналка от жильца", "💡", true,
            listOf("за коммунал", "коммуналка")),
        Kategoriya("Вложение собственника", "💼", true, emptyList()),
        Kategoriya(PROCHIE_DOHODY, "＋", true, emptyList())
    )

    /**
     * Expenses come first, then income. emoji takes the first entry whose name matches, so this
     * order decides which entry answers a lookup.
     */
    val VSE = RASHODY + DOHODY

    /**
     * Linear search by exact name. A name listed twice resolves to its first entry: "Возврат
     * залога" gives "🔁", not "🔓". An unknown name gives "🏷", which is also the real emoji of
     * "Продажи", so the result alone does not show whether the name was found.
     */
    fun emoji(nazvanie: String): String =
        VSE.firstOrNull { it.nazvanie == nazvanie }?.emoji ?: "🏷"

    // Авто-определение категории по тексту операции. Возвращает только известные категории.
    fun uznat(tekst: String, dohod: Boolean): String {
        // Runs on the raw text, so the regex carries its own case-insensitive Unicode flags. It
        // lists ё explicitly because ё lies outside the а-я range. It catches inflected and
        // reversed forms that the plain keyword "возврат залог" misses. For example, "возврата
        // залога" fails the phrase check because "возврата" is followed by "а", and "залог
        // вернули" puts the words in the other order. Income text skips this check.
        if (!dohod && Regex("""(?iu)возврат[а-яё]*\s+залог|залог[а-яё]*\s+верн""").containsMatchIn(tekst))
            return "Возврат залога"
        // For expenses, a match of this pattern takes priority over every keyword below. That
        // includes the "перевод" keywords that would otherwise be reached only after cafes,
        // groceries and the other earlier categories.
        if (!dohod && Svoi.PEREVOD_PO_NOMERU.containsMatchIn(tekst))
            return "Переводы людям"
        // Lowercasing and folding ё to е here, together with the same folding on each keyword,
        // make "пятёрочк" and "пятерочк" equivalent. Keywords with uppercase letters could never
        // match.
        val t = tekst.lowercase().replace('ё', 'е')
        // The text is split on whitespace and on , . ! ? « » " ( ). The padding spaces make the
        // split produce empty edge tokens, which the filter drops. For example, "Кофе, «Лента»!"
        // becomes the tokens ["кофе", "лента"]. Hyphens, slashes and digits are not separators, so
        // "x-fit" stays one token.
        val tok = (" " + t + " ").split(Regex("[\\s,.!?«»\"()]+")).filter { it.isNotEmpty() }
        // Income text is checked only against DOHODY, so the same word can land differently.
        // "такси" gives "Подработка" for income and "Транспорт" for an expense.
        val spisok = if (dohod) DOHODY else RASHODY
        // Categories form the outer loop, so priority goes by category position, not by keyword
        // length. A short keyword in an earlier category beats a longer, more specific one later:
        // "кофе" in a text that also says "лента" yields "Кафе и доставка".
        for (k in spisok) {
            // The phrase check uses t, which still holds punctuation. "аренда машины на день"
            // contains " аренда машин" and yields "Аренда авто" before "Авто" is reached.
            // "оплата,аренда машин" has no space before "аренда" and misses that phrase. "36,6"
            // contains a comma, so it is also treated as a phrase.
            for (s0 in k.slova) {
                // Keyword forms: "=бар" matches only the whole token "бар" (not "бары", which is
                // why "=бары" is listed separately). A keyword containing a space, dot or comma is
                // a phrase that must start at a word boundary in the text, which still holds
                // punctuation: "аренда машин" matches "аренда машины", and "bp " needs a space
                // after it. Any other keyword matches the start of a token, so "аптек" matches
                // "аптека".
                val s = s0.replace('ё', 'е')
                // "=" — точное совпадение слова, пробел, точка или запятая — фраза, иначе — начало слова
                val ok = if (s.startsWith("=")) tok.any { it == s.drop(1) }
                else if (s.contains(' ') || s.contains('.') || s.contains(',')) (" $t ").contains(" $s")
                else tok.any { it.startsWith(s) }
                // The first hit ends the whole search, so later keywords and categories are never
                // tried.
                if (ok) return k.nazvanie
            }
        }
        // Reached only when no keyword of the chosen list matched. The result is always one of the
        // two catch-all names defined at the top of the object.
        return if (dohod) Kategorii.PROCHIE_DOHODY else PROCHEE
    }
}
