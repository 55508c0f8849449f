/*
 * Shows the header of the projects section: a bold title, then grey help text with voice-command
 * examples, then an outlined button. The button only sets novyy to true, and whoever holds that
 * state decides what to open.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ProektyNovyyBlok(novyy: MutableState<Boolean>) {


        Text("📊 Проекты — откуда выхлоп", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Квартира, такси, заказы, кофемашины… По каждому: сколько вложено, сколько приносит чистыми и когда окупится. Голосом: «вышел на линию», «кофемашина ТЦ 320 стаканов», «сырьё на кофемашины 12000».",
            color = OazisCveta.seryy, fontSize = 13.sp)
        // The button label comes from ProektyKnopkaTekst.
        OutlinedButton(onClick = { novyy.value = true }, modifier = Modifier.padding(vertical = 8.dp)) { ProektyKnopkaTekst() }
    }
