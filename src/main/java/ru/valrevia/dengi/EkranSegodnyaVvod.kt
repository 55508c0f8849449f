/*
 * Adds the list row where a day is picked, a blank manual expense or income is started, and a
 * phrase is entered. The picked day lives only in denVvoda. The two buttons read it when clicked,
 * and RazobratReference gets the same state object together with the reply, message, draft, undo
 * and suggestion states. So whatever the input block produces lands in the states the screen
 * already draws from.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Adds one lazy item that holds the day picker, the expense and income buttons, and the input
 * block.
 */
internal fun LazyListScope.ekranSegodnyaVvod(
    c: Context,
    baza: Baza,
    raschet: Raschet,
    denVvoda: MutableState<LocalDate>,
    novayaRuchnaya: MutableState<Operaciya?>,
    otvetNaVopros: MutableState<String>,
    nePonyal: MutableState<String>,
    chernoviki: MutableState<List<Chernovik>>,
    otmena: MutableState<Operaciya?>,
    varianty: MutableState<List<String>>
) {
    item {
        // Reading denVvoda.value here ties this item to the picked day, so the picker redraws when
        // the day changes.
        val den = denVvoda.value
        VyborDnya(den, Modifier.padding(top = 14.dp)) {
            // The callback only stores the chosen day. Nothing is created at this point; the
            // buttons and the input block pick the day up from denVvoda later.
            denVvoda.value = it
        }
        // Both buttons get weight 1f, so they split the row width evenly whatever their labels.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Reads denVvoda at click time rather than using den, so the draft gets the day shown
            // now. An expense draft starts at zero with category Прочее.
            OutlinedButton(
                onClick = {
                    val denOperacii = denVvoda.value
                    novayaRuchnaya.value = Operaciya(
                        summa = 0L,
                        dohod = false,
                        kategoriya = "Прочее",
                        opisanie = "",
                        den = denOperacii,
                    )
                },
                modifier = Modifier.weight(1f),
            ) { Text("Расход") }
            // Works like the expense button, but the draft is income with category Прочие доходы.
            OutlinedButton(
                onClick = {
                    val denOperacii = denVvoda.value
                    novayaRuchnaya.value = Operaciya(
                        summa = 0L,
                        dohod = true,
                        kategoriya = "Прочие доходы",
                        opisanie = "",
                        den = denOperacii,
                    )
                },
                modifier = Modifier.weight(1f),
            ) { Text("Доход") }
        }
        Spacer(Modifier.height(10.dp))
        // The reference is rebuilt only when c, baza or raschet change. The state arguments are
        // not remember keys, so the reference built first keeps the state objects it was given
        // until one of those three changes.
        BlokVvoda(
            remember(c, baza, raschet) {
                RazobratReference(
                    c,
                    baza,
                    otvetNaVopros,
                    nePonyal,
                    chernoviki,
                    otmena,
                    raschet,
                    denVvoda,
                    varianty
                )
            }
        )
    }
}
