/*
 * Shows the projects that have no parent and swaps to a single-project screen when one is chosen.
 * The counter obnov is bumped by callbacks from the project screen and the new-project dialog;
 * because obnov keys the remembered list, each bump reloads it. okupTekst builds a payback suffix
 * from a report.
 */
package ru.valrevia.dengi

import androidx.compose.material3.TextButton

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.ceil

/** Список корневых проектов; выбранный проект открывается на отдельном экране. */
@Composable
fun EkranProektov(i: Int) {
    val ctx = LocalContext.current
    var obnov by remember { mutableIntStateOf(0) }
    // Reloaded only when obnov or i changes.
    val vse = remember(obnov, i) { Proekty.vse(ctx) }
    val otkrytSt = remember { mutableStateOf<String?>(null) }
    var otkrytId by otkrytSt
    val novyjSt = remember { mutableStateOf(false) }
    var novyj by novyjSt
    // A local copy is needed because a delegated var cannot be smart-cast to non-null.
    val tekId = otkrytId
    if (tekId != null) {
        // If the id no longer resolves, nothing is drawn and otkrytId stays set.
        val proekt = Proekty.odin(ctx, tekId) ?: return
        // Closing clears the selection and reloads; the second callback only reloads.
        EkranProekta(
            proekt,
            obnov + i,
            { otkrytId = null; obnov++ },
            { obnov++ },
        )
        return
    }

    val mesyac = YearMonth.now()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { ProektyNovyyBlok(novyjSt) }
        val raz = vse.filter { it.roditel.isEmpty() }
        // Keying by uid keeps row identity stable across reloads.
        items(raz, key = { it.uid }) { p ->
            TextButton(ProektOtkrytieKlik(p, otkrytSt), Modifier.fillMaxWidth()) { ProektButtonText(p) }
        }
        item { Spacer(Modifier.height(16.dp)) }
    }

    // An empty parent makes the new project a root, so it appears in this list after the reload.
    if (novyj) OknoNovogoProekta(roditel = "", zakryt = { novyj = false; obnov++ })
}

/**
 * Nothing is shown when nothing is invested. A known payback month prints as a lowercase Russian
 * month name. A missing estimate means not yet paying back. Otherwise months round up, so 2.3
 * shows 3.
 */
internal fun okupTekst(o: Proekty.Otchet): String = when {
    o.itog.vlozheno <= 0L -> ""
    o.okup.first != null -> " · окупился в ${o.okup.first!!.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru")).lowercase()} ✅"
    o.okup.second == null -> " · вложено ${Summa.tekst(o.itog.vlozheno)}, пока не окупается"
    else -> " · окупится через ~${ceil(o.okup.second!!).toInt()} мес."
}
