package ru.valrevia.dengi

/** Сбережения: строка карточки «Сбережения» на вкладке «Проекты и ИП». */
object Ekonomiya {

    /**
     * [kopit] — сколько откладывается в месяц (Nastroyki.kopit), [dohod] — доход месяца
     * (Nastroyki.dohodPlan); обе суммы в копейках.
     */
    fun obzor(kopit: Long, dohod: Long): String = when {
        kopit <= 0 -> "Сколько откладывать в месяц — задайте в «Ещё → Зарплата»"
        dohod > 0 -> "Откладываете ${Summa.tekst(kopit)} в месяц — ${kopit * 100 / dohod} % дохода"
        else -> "Откладываете ${Summa.tekst(kopit)} в месяц"
    }
}
