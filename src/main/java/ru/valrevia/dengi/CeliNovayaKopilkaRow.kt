/*
 * The button only sets novayaKopilka to true, and whoever reads that state opens and later resets
 * the creation window, so taps while it is already true change nothing.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Строка: слева — кнопка новой копилки, справа — голосовая подсказка.
@Composable
internal fun CeliNovayaKopilkaRow(
    novayaKopilka: MutableState<Boolean>
) {
        // Row aligns children to the top, so the hint sets CenterVertically itself to sit centred
        // against the button.
        Row(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Открывает окно создания новой копилки
            OutlinedButton(onClick = { novayaKopilka.value = true }) { Text("+ Копилка") }
            Spacer(modifier = Modifier.width(8.dp))
            // Static grey 12sp hint showing a sample phrase; it has no click handler.
            Text(
                text = "Голосом: «в копилку отпуск 5000»",
                color = OazisCveta.seryy,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterVertically)
            )
        }
}
