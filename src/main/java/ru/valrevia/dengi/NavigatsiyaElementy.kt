/*
 * Provides the bottom-navigation pieces. NavigatsiyaElementy emits one NavigationBarItem per entry
 * of VKLADKI, and VkladkaYacheyka draws a single tab label for a compact strip. Both read the
 * selected key from the shared MutableState and decide highlighting through vybrana. Clicking an
 * item writes its key back into that same state.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** Вкладка выбрана; «celi» (копилки) открываются из «Ещё» и подсвечивают её. */
private fun vybrana(kluch: String, vybrannaya: MutableState<String>): Boolean =
    vybrannaya.value == kluch || (vybrannaya.value == "celi" && kluch == "eshche")

/** Пункты нижней навигации Ekran — по VKLADKI (ключ, значок, подпись). */
@Composable
fun RowScope.NavigatsiyaElementy(vybrannaya: MutableState<String>) {
    for ((kluch, znachok, nadpis) in VKLADKI) {
        NavigationBarItem(
            selected = vybrana(kluch, vybrannaya),
            onClick = { vybrannaya.value = kluch },
            icon = { Text(znachok, fontSize = 20.sp) },
            label = { Text(nadpis, fontSize = 11.sp, maxLines = 1, textAlign = TextAlign.Center) },
            colors = NavigationBarItemDefaults.colors(
                selectedTextColor = OazisCveta.zelenyyTemnyy,
                unselectedTextColor = OazisCveta.seryy,
                indicatorColor = OazisCveta.myatnyy,
            ),
        )
    }
}

/** Подпись вкладки в компактной полосе: выбранная — жирным и зелёным. */
@Composable
fun VkladkaYacheyka(kluch: String, nadpis: String, vybrannaya: MutableState<String>) {
    val da = vybrana(kluch, vybrannaya)
    Text(
        nadpis,
        fontWeight = if (da) FontWeight.SemiBold else FontWeight.Normal,
        color = if (da) OazisCveta.zelenyyTemnyy else OazisCveta.seryy,
        maxLines = 1,
    )
}
