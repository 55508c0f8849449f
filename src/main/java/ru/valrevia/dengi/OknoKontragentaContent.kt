package ru.valrevia.dengi

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Confirm button of the counterparty dialog: adds a new counterparty or saves the edited one,
 * then closes the dialog. Does nothing while the name is blank.
 */
@Composable
internal fun OknoKontragentaContent(
    kontragent: Kontragent?,
    context: Context,
    gotovo: () -> Unit,
    zakryt: () -> Unit,
    imya: MutableState<String>,
    slova: MutableState<String>,
) {
    run {
        TextButton({
            // A blank or whitespace-only name makes the click do nothing, and the dialog stays
            // open.
            if (imya.value.isNotBlank()) {
                // A null kontragent means a new entry. Otherwise the existing one is copied with
                // the trimmed name and the words parsed by razobrat.
                if (kontragent == null)
                    Kontragenty.dobavit(context, imya.value, slova.value)
                else
                    Kontragenty.zapisat(context, kontragent.copy(imya = imya.value.trim(), slova = Kontragenty.razobrat(slova.value)))
                // gotovo and zakryt run only after a save, gotovo first.
                gotovo()
                zakryt()
            }
        }) { androidx.compose.material3.Text("Сохранить") }
    }
}
