package ru.valrevia.dengi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// ссылка на локальную функцию razobrat из EkranSegodnya
internal class RazobratReference(
    private val c: Context, private val baza: Baza, private val otvetNaVopros: MutableState<String?>,
    private val nePonyal: MutableState<String?>, private val chernoviki: MutableState<List<Chernovik>>,
    private val otmena: MutableState<Operaciya?>, private val raschet: Raschet, private val denVvoda: MutableState<LocalDate?>,
    private val varianty: MutableState<List<String>>,
) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "razobrat", "EkranSegodnya\$razobrat(Landroid/content/Context;Lru/valrevia/dengi/Baza;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lru/valrevia/dengi/Raschet;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;Ljava/lang/String;)V", 0), (String, String) -> Unit {
    /**
     * Passes the two strings after the nine captured values, in the order the signature string
     * lists them; the arity 2 given to the base must stay equal to invoke's parameter count.
     */
    override fun invoke(p0: String, p1: String) { ekranSegodnyaRazobrat(c, baza, otvetNaVopros, nePonyal, chernoviki, otmena, raschet, denVvoda, varianty, p0, p1) }
}
