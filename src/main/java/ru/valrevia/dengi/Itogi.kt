package ru.valrevia.dengi

import android.content.Context
import java.time.LocalDate

/**
 * Итоги — честно. Не всё подряд.
 *
 *  - «Наличные», когда наличные ведутся, — НЕ доходы и НЕ расходы;
 *  - «из ИП себе» — НЕ доход (те же деньги уже в доходах, это повтор);
 *  - «в ИП» — НЕ расход (они не ушли из семьи, они внутри неё);
 *  - залоги — НЕ доход и НЕ расход (вернётся);
 *  - полученный кредит — НЕ доход.
 *
 * Считает из того, что пришло. Ничего не придумывает.
 */
object Itogi {

    enum class Vzglyad(val nazvanie: String) {
        LICHNOE("Личное"),
        IP("ИП"),
        VSE("Всё"),
    }

    data class Itog(
        val dohody: Long,
        val rashody: Long,
        val dohodyPoKat: Map<String, Long>,
        val rashodyPoKat: Map<String, Long>,
    ) {
        val raznica: Long get() = dohody - rashody
    }

    /**
     * Volatile so that other threads see a change without locking.
     */
    @Volatile
    var nalichnyeVedutsya: Boolean = false

    // Движения, которые не доходы и не расходы.
    val IZ_IP_SEBE = setOf("Доход от ИП", "Взял себе из ИП")
    val V_IP = setOf("Вложил в ИП", "Вложение собственника")

    val ZALOGI = setOf("Залог (вернётся)", "Возврат залога", "Списано из залога", "Залог гостя")
    const val KREDIT_POLUCHEN = "Кредит получен"

    /**
     * Deposits and received credit are dropped in every view, before any wallet check, so no view
     * can ever count them.
     */
    fun uchityvat(o: Operaciya, v: Vzglyad): Boolean {
        // Залоги и полученный кредит — не доход, не расход.
        if (o.kategoriya in ZALOGI || o.kategoriya == KREDIT_POLUCHEN) return false
        // Если наличные ведутся отдельно, «Наличные» — лишь перемещение денег.
        if (o.kategoriya == "Наличные" && nalichnyeVedutsya) return false
        when (v) {
            // The personal view keeps the transfers to and from the "ip" wallet that are recorded
            // in other wallets, so they still count there.
            Vzglyad.LICHNOE -> if (o.koshelek == "ip") return false
            Vzglyad.IP -> {
                if (o.koshelek != "ip") return false
                // Inside the "ip" wallet, transfers with the owner are dropped, leaving only the
                // wallet's own income and spending.
                if (o.kategoriya in IZ_IP_SEBE || o.kategoriya in V_IP) return false
            }
            Vzglyad.VSE -> {
                if (o.kategoriya in IZ_IP_SEBE || o.kategoriya in V_IP) return false
            }
        }
        return true
    }

    /**
     * The dohod flag decides the side, and summa is added as stored. For example, income 500 and
     * expense 200 give raznica 300.
     */
    fun poschitat(ops: List<Operaciya>, v: Vzglyad): Itog {
        val vybr = ops.filter { uchityvat(it, v) }
        val dohody = vybr.filter { it.dohod }
        val rashody = vybr.filter { !it.dohod }
        return Itog(
            dohody = dohody.sumOf { it.summa },
            rashody = rashody.sumOf { it.summa },
            dohodyPoKat = poschitatPoKat(dohody),
            rashodyPoKat = poschitatPoKat(rashody),
        )
    }

    private fun poschitatPoKat(list: List<Operaciya>): Map<String, Long> =
        list.groupBy { it.kategoriya }.mapValues { (_, v) -> v.sumOf { it.summa } }

    /** Список операций по тому же правилу, что и итоги. */
    fun otobrat(ops: List<Operaciya>, v: Vzglyad): List<Operaciya> =
        ops.filter { uchityvat(it, v) }

    /**
     * По умолчанию: если ИП ведётся отдельно — Личное, иначе — Всё.
     */
    fun poUmolchaniyu(c: Context): Vzglyad =
        if (Biznes.otdelno(c)) Vzglyad.LICHNOE else Vzglyad.VSE

    /** Что он выбрал — переживает запуск. Не выбирал — по умолчанию. */
    fun vybrannyy(c: Context): Vzglyad {
        val s = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)
            .getString("itogi_vzglyad", null)
        // A missing or unknown stored name falls back to the default, which is worked out again on
        // each call.
        return Vzglyad.values().firstOrNull { it.name == s } ?: poUmolchaniyu(c)
    }

    fun vybrat(c: Context, v: Vzglyad) {
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE)
            .edit().putString("itogi_vzglyad", v.name).apply()
    }

    /**
     * Итоги за период с ot по doVkl включительно.
     */
    fun zaDni(c: Context, ot: LocalDate, doVkl: LocalDate, v: Vzglyad = poUmolchaniyu(c)): Itog =
        poschitat(Baza.poluchit(c).zaDni(ot, doVkl), v)
}
