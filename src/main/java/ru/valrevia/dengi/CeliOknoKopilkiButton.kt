/*
 * Save button for the savings dialog. On tap it checks the name, converts the target text to
 * cents, and either adds a new Kopilka or replaces the given one. It then calls Izmeneniya.otmetit
 * and zakryt. Form values are read from the MutableStates at tap time, so whatever is currently
 * entered gets saved.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

@Composable
internal fun CeliOknoKopilkiButton(
    kopilka: Kopilka?,
    context: Context,
    zakryt: () -> Unit,
    imya: MutableState<String>,
    cel: MutableState<String>,
    srok: MutableState<LocalDate?>,
    emoji: MutableState<String>
) {
        // Remember keys are kopilka, context and zakryt; the form states are read through .value
        // inside, so typing needs no new lambda.
        val onClick = remember(kopilka, context, zakryt) {
            {
                // A blank or whitespace-only name makes the tap do nothing: nothing is saved and
                // the dialog stays open.
                val can = imya.value.isNotBlank()
                if (can) {
                    // A target that summaIzPolya cannot parse becomes 0L and does not block the
                    // save.
                    val celCents = summaIzPolya(cel.value) ?: 0L

                    // A null kopilka means create mode, and a non-null one means edit mode.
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

                        // Edit keeps id and the fourth component, neosh, passed as nakopleno; the
                        // name is trimmed, while cel, srok and emoji come from the form.
                        Kopilki.izmenit(
                            context,
                            Kopilka(
                                id = id,
                                imya = imya.value.trim(),
                                cel = celCents,
                                nakopleno = neosh,
                                srok = srok.value,
                                emoji = emoji.value  // сохраняем выбранную эмодзи
                            )
                        )
                    }

                    // Runs only after a successful add or update, and before the dialog is closed.
                    Izmeneniya.otmetit()
                    zakryt()
                }
            }
        }

        TextButton(onClick = onClick) {
            Text("Сохранить")
        }
}
