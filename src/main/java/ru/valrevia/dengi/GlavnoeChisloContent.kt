/*
 * Emits two pills: the days left, worded by r.bezZarplaty, and the balance ost.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
@ExperimentalLayoutApi
internal fun FlowRowScope.GlavnoeChisloPilyuli(r: Raschet, ost: Long) {
    Pilyulya((if (r.bezZarplaty) "До конца месяца" else "До зарплаты") + " " + dney(r.dneyOstalos))
    // A negative ost is negated, so -500 shows 500 with the shortfall wording, while zero counts
    // as remaining.
    Pilyulya(
        if (ost >= 0) "Осталось " + Summa.tekst(ost)
        else "Не хватает " + Summa.tekst(-ost)
    )
}
