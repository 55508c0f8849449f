/*
 * Lists tax regimes, each with a stored code and a display name. iz maps a code back to its regime
 * and gives NET for null or unknown codes.
 */
package ru.valrevia.dengi

enum class Rezhim(val kod: String, val nazvanie: String) {
    NET("net", "нет"),
    NPD("npd", "Самозанятый (НПД)"),
    USN6("usn6", "ИП, УСН «доходы» 6 %"),
    USN15("usn15", "ИП, УСН «доходы минус расходы» 15 %"),
    PATENT("patent", "ИП, патент"),
    IP_NPD("ip_npd", "ИП на НПД");
    companion object { fun iz(k: String?) = values().firstOrNull { it.kod == k } ?: NET }
}
