package ru.valrevia.dengi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Draws the row of the operation at the given index; clicking it selects that operation.
 */
class OperaciyaItem(
    private val items: List<Operaciya>,
    private val naznachit: MutableState<Operaciya?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, p1: Int) {
        // Throws when p1 is outside items.
        val ops = items[p1]
        // The click handler captures this row's operation and only writes it to naznachit; it
        // opens nothing itself.
        StrokaOperacii(
            dohod = ops.dohod,
            kategoriya = ops.kategoriya,
            opisanie = ops.opisanie,
            summa = ops.summa,
            meta = podpisDnya(ops.den),
            naNazhatie = { naznachit.value = ops },
        )
    }
}
