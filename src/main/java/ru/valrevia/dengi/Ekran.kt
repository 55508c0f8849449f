/*
 * Shows the app's main screen: one saved tab key picks which tab content is drawn, in either a
 * compact layout with a scrolling tab row on top or a scaffold with a bottom navigation bar. The
 * key can be set from outside in three ways: the nuzhnaya parameter, a pending request in
 * Navigaciya, or tab content through its callback.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Ekran(
    obnovit: Int, nuzhnaya: String? = null, kompakt: Boolean = false, otkryli: () -> Unit = {},
) {
    // Выбранная вкладка переживает пересоздание экрана.
    val vybrannayaVkladka = rememberSaveable { mutableStateOf("segodnya") }

    // Открыть запрошенную вкладку и сообщить, что её открыли.
    LaunchedEffect(nuzhnaya) {
        // The effect is keyed on nuzhnaya, so passing the same value again does not reopen it; a
        // null key changes nothing.
        if (nuzhnaya != null) { vybrannayaVkladka.value = nuzhnaya; otkryli() }
    }

    // Переход на вкладку, запрошенный через Navigaciya; запрос после этого сбрасывается.
    val navVkladka = Navigaciya.vkladka
    LaunchedEffect(navVkladka) {
        // The current field is read again inside the effect and then set to null, so each request
        // applies once.
        Navigaciya.vkladka?.let { vybrannayaVkladka.value = it; Navigaciya.vkladka = null }
    }

    if (kompakt) {
        // Компактный режим: вкладки прокручиваемой полосой сверху вместо нижней навигации.
        // Вкладка «celi» подсвечивает пункт «eshche».
        val vybrannyyIndeks = VKLADKI_VNUTRI.indexOfFirst {
            // Here && binds tighter than ||. indexOfFirst gives -1 for a key not in
            // VKLADKI_VNUTRI, and the clamp turns that into 0, so an unknown key highlights the
            // first tab.
            it.first == vybrannayaVkladka.value || vybrannayaVkladka.value == "celi" && it.first == "eshche"
        }.coerceAtLeast(0)
        Column(
            Modifier.fillMaxSize().background(OazisCveta.fon),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            ScrollableTabRow(
                selectedTabIndex = vybrannyyIndeks, containerColor = OazisCveta.fon,
                contentColor = OazisCveta.zelenyyTemnyy, edgePadding = 8.dp,
            ) {
                for ((naz, nadpis) in VKLADKI_VNUTRI) {
                    Tab(
                        selected = vybrannayaVkladka.value == naz,
                        onClick = { vybrannayaVkladka.value = naz },
                        text = { VkladkaYacheyka(naz, nadpis, vybrannayaVkladka) },
                    )
                }
            }
            // weight(1f) gives the content all the height left below the tab row.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                SoderzhimoeVkladki(vybrannayaVkladka.value, obnovit) {
                    vybrannayaVkladka.value = it
                }
            }
        }
    } else {
        Scaffold(
            bottomBar = {
                NavigationBar(containerColor = OazisCveta.karta, tonalElevation = 0.dp) {
                    // The state object itself is passed, so the bar can both read and change the
                    // selection.
                    NavigatsiyaElementy(vybrannayaVkladka)
                }
            },
            containerColor = OazisCveta.fon,
        ) { otstup ->
            Box(Modifier.padding(otstup).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // otstup keeps the content clear of the bottom bar.
                SoderzhimoeVkladki(vybrannayaVkladka.value, obnovit) {
                    vybrannayaVkladka.value = it
                }
            }
        }
    }
}
