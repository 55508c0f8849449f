/*
 * Wraps the activity's Ekran composable in a full-screen Surface coloured OazisCveta.fon, and
 * passes it the Sostoyanie held in the shared MutableState.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class VypiskaEkranContent(private val activity: VypiskaActivity,
                                   private val sostoyanie: MutableState<VypiskaActivity.Sostoyanie>)
{
    @Composable
    fun Content() {
        // Reading sostoyanie.value inside this composable makes Compose recompose the screen
        // whenever that state changes.
        Surface(modifier = Modifier.fillMaxSize(), color = OazisCveta.fon) { activity.Ekran(sostoyanie.value) }
    }
}
