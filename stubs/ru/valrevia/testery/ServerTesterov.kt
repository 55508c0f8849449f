/*
 * Заглушка (stand-in) сервера входа тестировщиков: настоящий сервис входа закрытой
 * тестовой версии здесь не собирается и недоступен. Эта замена отвечает на те же
 * запросы, что шлёт Testery (vhod, proverka, priglashenie, spisok, blok), и всегда
 * отказывает: ни код, ни устройство, ни дата не открывают доступ.
 */
package ru.valrevia.testery

import org.json.JSONObject

object ServerTesterov {
    /** Ответ на запрос [deystvie] с полями [polya]: JSON с ok=false и причиной отказа. */
    fun zapros(deystvie: String, polya: Map<String, String>): String {
        val prichina = when (deystvie) {
            "vhod" -> {
                val kod = polya["kod"].orEmpty().trim()
                if (kod.isEmpty()) "Введите код приглашения."
                else "Код «$kod» не принят: вход в тестовую версию закрыт."
            }
            "proverka" -> "Это устройство не допущено к тестовой версии."
            "priglashenie", "spisok", "blok" -> "Нет доступа: вы не вошли как тестировщик."
            else -> "Неизвестный запрос."
        }
        return JSONObject().put("ok", false).put("oshibka", prichina).toString()
    }
}
