package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Карточка подсказки правила (Pravila.podskazki): что нашлось, сколько раз и на какую сумму.
 * Кнопка открывает окно правила-копилки с этими словами; сохраняет его уже окно.
 */
@Composable
internal fun ColumnScope.RazdelPodskazka(podsk: Pravila.Podskazka, novoe: MutableState<Pravilo?>) {
    Column(Modifier.padding(10.dp)) {
        Text("💡 ${podsk.opisanie}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text("${podsk.skolko} раз, всего ${Summa.tekst(podsk.summa)} — это откладывание, а не траты?",
            fontSize = 13.sp)
        TextButton(onClick = {
            novoe.value = Pravilo(0, podsk.soderzhit, true, false, "kopilka", "Копилка")
        }) { Text("Завести правило") }
    }
}
