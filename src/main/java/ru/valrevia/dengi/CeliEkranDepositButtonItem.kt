/*
 * Shows a prompt to name savings and a button that adds a jar named «Подушка» with the umbrella
 * emoji, then calls Izmeneniya.otmetit() after the add.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.CeliEkranDepositButtonItem(context: Context) {
        Text("Деньги с именем берегут лучше. Начните с «Подушки» — хотя бы на полмесяца расходов.", modifier = Modifier.padding(vertical = 8.dp), color = OazisCveta.seryy)
        // cel = 0 and srok = null mean no goal and no deadline, so the card shows no progress bar
        // for this jar.
        Button(onClick = { Kopilki.dobavit(context, "Подушка", cel = 0, srok = null, emoji = "☂️"); Izmeneniya.otmetit() }) { Text("Завести копилку «Подушка»") }
}
