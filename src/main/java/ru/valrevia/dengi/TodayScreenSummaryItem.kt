package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Summary block. With a kartina it shows GlavnoeIzDeneg, otherwise GlavnoeChislo plus the accounts
 * card. Either one opens the accounts window by setting okno.
 */
@Composable
internal fun LazyItemScope.TodayScreenSummaryItem(
    kartina: Ostatki.Kartina?,
    raschet: Raschet,
    okno: MutableState<Boolean>,
    obnovitScheta: MutableIntState,
) {
            // Each branch remembers its own lambda, so switching kartina between null and
            // non-null drops the other branch's remembered lambda.
            if (kartina != null) {
                // This lambda is remembered with no keys. It keeps the okno captured at first
                // composition, even if a different state object is passed later.
                val function = remember { { okno.value = true } }
                GlavnoeIzDeneg(kartina, function)
            } else {
                GlavnoeChislo(raschet)
                val function = remember { { okno.value = true } }
                KartochkaSchetov(function)
            }
            // The window exists only while okno is true. Its close action is the one that sets
            // okno back to false.
            if (okno.value) {
                val function = remember {
                    // Closing the accounts window also bumps the refresh counter.
                    {
                        okno.value = false
                        obnovitScheta.intValue = obnovitScheta.intValue + 1
                    }
                }
                OknoSchetov(function)
            }
}
