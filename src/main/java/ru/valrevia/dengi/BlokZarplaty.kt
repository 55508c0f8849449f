/*
 * Renders a settings section where the user enters salary days, income for the period and the
 * amount set aside from each paycheck. Each field keeps its own remembered text state, seeded from
 * Nastroyki on first composition. Nothing is written until the button is pressed, which stores all
 * three values, reloads the days text from storage and shows a toast. Stored amounts are divided
 * by 100 for display.
 */
package ru.valrevia.dengi

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads the current text of a state holder, which ekranEsheGruppa uses to decide whether the
 * heading is shown.
 */
private fun ekranEsheText(state: MutableState<String>): String = state.value

// Group heading, shown only while the text field is empty
@Composable
private fun ekranEsheGruppa(state: MutableState<String>, s: String) {
    // isBlank treats whitespace-only input as empty, so the heading stays visible while the field
    // holds only spaces.
    if (ekranEsheText(state).isBlank())
        Text(
            s,
            modifier = Modifier.padding(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 2.dp),
            color = OazisCveta.seryy,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
}

private fun ekranEsheFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun setEkranEsheFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun ekranEsheFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun setEkranEsheFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
fun BlokZarplaty(c: Context) {
    // remember keeps the typed text across recompositions, and the stored list is shown joined
    // with ", ", so [5, 20] becomes "5, 20".
    val dni = remember { mutableStateOf(Nastroyki.dniZarplaty(c).joinToString(", ")) }
    val dohod = remember {
        // A value of zero or less shows an empty field instead of "0". Integer division drops any
        // remainder, so a stored 150050 shows as "1500".
        mutableStateOf(Nastroyki.dohodPlan(c).let { if (it > 0) (it / 100).toString() else "" })
    }
    val kopit = remember {
        // Uses the same display rule as the income field: a non-positive value gives an empty
        // field, otherwise the stored value is divided by 100.
        mutableStateOf(Nastroyki.kopit(c).let { if (it > 0) (it / 100).toString() else "" })
    }
    Razdel("💼", "Зарплата и «можно сегодня»") {
        OutlinedTextField(
            dni.value, { dni.value = it },
            label = { Text("Дни зарплаты через запятую (например 5, 20)") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedTextField(
            dohod.value, { dohod.value = it },
            label = { Text("Доход за период, ₽") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedTextField(
            kopit.value, { kopit.value = it },
            label = { Text("Что откладываю с каждой зарплаты, ₽") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(8.dp))
        Button({
            // When summaIzPolya cannot turn the field's text into a number it returns null, and 0
            // is saved instead.
            Nastroyki.zapisatDni(c, dni.value); Nastroyki.zapisatDohod(c, summaIzPolya(dohod.value) ?: 0L)
            Nastroyki.zapisatKopit(c, summaIzPolya(kopit.value) ?: 0L)
            // Replaces the typed text with the list dniZarplaty now returns, so the field shows
            // the days as read back from storage rather than the raw input.
            dni.value = Nastroyki.dniZarplaty(c).joinToString(", ")
            // Called only after all three values have been written.
            Izmeneniya.otmetit()
            Toast.makeText(c, "Сохранено", Toast.LENGTH_SHORT).show()
        }) { Text("Сохранить") }
        Spacer(Modifier.height(6.dp))
        Text(
            "Как считается: (доход за период − что откладываете − уже потраченное) ÷ дни до зарплаты. " +
                    "Доход не указан — берём, сколько реально пришло с последней зарплаты. " +
                    "Две зарплаты в месяц (5 и 20) — доход и «откладываю» делятся пополам.",
            color = OazisCveta.seryy, fontSize = 12.sp
        )
    }
}
