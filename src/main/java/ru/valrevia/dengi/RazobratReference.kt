package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// ссылка на локальную функцию razobrat из EkranSegodnya
internal class RazobratReference(
    private val c: Context, private val baza: Baza, private val otvetNaVopros: MutableState<String>,
    private val nePonyal: MutableState<String>, private val chernoviki: MutableState<List<Chernovik>>,
    private val otmena: MutableState<Operaciya?>, private val raschet: Raschet, private val denVvoda: MutableState<LocalDate>,
    private val varianty: MutableState<List<String>>,
) : (String, String) -> Unit {
    /**
     * Passes the two strings after the nine captured values, in the order ekranSegodnyaRazobrat
     * lists them: the phrase, then its channel.
     */
    override fun invoke(p0: String, p1: String) { ekranSegodnyaRazobrat(c, baza, otvetNaVopros, nePonyal, chernoviki, otmena, raschet, denVvoda, varianty, p0, p1) }
}
