/*
 * Chooses the composable for a tab key, passing nomer to each screen except the fallback, and the
 * pereyti callback to the "mesyac" screen.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun SoderzhimoeVkladki(vkladka: String, nomer: Int, pereyti: (String) -> Unit) {
    when (vkladka) {
        "segodnya" -> EkranSegodnya(nomer)
        "mesyac" -> EkranMesyac(nomer, pereyti)
        "celi" -> Column {
            // "eshche" matches no branch, so if it returns as vkladka it reaches else.
            TextButton(
                onClick = { pereyti("eshche") },
                content = {
                    Text(text = "← Ещё")
                }
            )
            EkranCeli(nomer)
        }
        "podpiski" -> EkranVygoda(nomer)
        else -> EkranEshche()
    }
}
