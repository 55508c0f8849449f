/*
 * Section header placed above a per-category breakdown; dohodnye picks the income or expense
 * title, drawn bold in OazisCveta.zelenyyTemnyy with 16 dp above and 4 dp below.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.KategoriiLazyItem(
    dohodnye: Boolean,
) {
        Text(
            if (dohodnye) "Доходы по категориям" else "Расходы по категориям",
            Modifier
                .padding(top = 16.dp, bottom = 4.dp),
            color = OazisCveta.zelenyyTemnyy,
            fontWeight = FontWeight.Bold,
        )
    }
