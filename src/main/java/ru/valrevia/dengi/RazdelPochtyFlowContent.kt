/*
 * Draws the two steps of the mail section. The first button starts razdelPochtyVFone, whose status
 * text reports PochtaVsya.ozonVOchered. The second opens BrauzerChekovActivity. Both read the
 * shared idet flag, so neither can be pressed while a search is running.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.RazdelPochtyFlowContent(
    context: Context,
    ozon: Int,
    idet: MutableState<Boolean>,
    status: MutableState<String>,
    izm: MutableIntState,
) {
        // The obrabotat lambda builds the status message; the count in it is read from
        // ozonVOchered each time the lambda runs.
        OutlinedButton(
            onClick = {
                razdelPochtyVFone(
                    idet = idet,
                    status = status,
                    izm = izm,
                    obrabotat = {
                        "Ozon: нашёл в почте ещё ${PochtaVsya.ozonVOchered(context)} писем с чеком. " +
                                "Теперь «Войти в Ozon и забрать»."
                    },
                )
            },
            enabled = !idet.value,
        ) { RazdelPochtyFindLabelLambda(idet) }
        // Step two also needs ozon above zero: with ozon = 0 it stays disabled even when no search
        // is running.
        Button(
            onClick = {
                // Открываем встроенный браузер для чеков Ozon.
                context.startActivity(Intent(context, BrauzerChekovActivity::class.java))
            },
            enabled = ozon > 0 && !idet.value,
        ) { Text(text = "2. Войти в Ozon и забрать") }
}
