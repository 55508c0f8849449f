package ru.valrevia.dengi

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

/**
 * With a null kopilka it saves a new piggy bank; otherwise it rewrites the existing one.
 */
private class CeliOknoKopilkiButton(
    private val kopilka: Kopilka?,
    private val context: Context,
    private val zakryt: () -> Unit,
    private val imya: MutableState<String>,
    private val cel: MutableState<String>,
    private val srok: MutableState<LocalDate?>,
    private val emoji: MutableState<String>
) {
    @Composable
    fun Content() {
        // The field states are read when the button is tapped, so the current text is always
        // saved.
        val onClick = remember(kopilka, context, zakryt) {
            {
                // A blank name does nothing and leaves the window open.
                val can = imya.value.isNotBlank()
                if (can) {
                    // An empty or unparseable target amount is saved as 0 cents.
                    val celCents = summaIzPolya(cel.value) ?: 0L

                    if (kopilka == null) {
                        Kopilki.dobavit(
                            context,
                            imya.value.trim(),
                            celCents,
                            srok.value,
                            emoji.value
                        )
                    } else {
                        // id и накопленное берутся из существующей копилки
                        val (id, _, _, neosh, _, _) = kopilka

                        Kopilki.izmenit(
                            context,
                            Kopilka(
                                id = id,
                                imya = imya.value.trim(),
                                celCents = celCents,
                                neoshVPilu = neosh,
                                srok = srok.value,
                                emoji = emoji.value  // сохраняем выбранную эмодзи
                            )
                        )
                    }

                    // Marks the data as changed before the window closes.
                    Izmeneniya.otmetit()
                    zakryt()
                }
            }
        }

        TextButton(onClick = onClick) {
            Text("Сохранить")
        }
    }
}
