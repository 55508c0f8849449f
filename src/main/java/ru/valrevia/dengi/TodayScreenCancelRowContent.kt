package ru.valrevia.dengi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Row content: the current answer, an undo button while otmena holds an operation, and a button
 * that clears the answer.
 */
internal class TodayScreenCancelRowContent(
    private val otvetNaVopros: MutableState<String>,
    private val otmena: MutableState<Operaciya?>,
    private val baza: Baza,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1551033295,
                    changed,
                    -1,
                    "ru.valrevia.dengi.EkranSegodnya.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GlavnayaActivity.kt:365)",
                )
            }
            Row(
                modifier =
                    Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val s = "\uD83D\uDCAC ${otvetNaVopros.value}"
                val sp = 16.sp
                Text(
                    s,
                    modifier =
                        Modifier.weight(1f),
                    fontSize = sp,
                    `$composer` = composer,
                    `$changed` = 3072,
                    `$changed1` = 0,
                    `$default` = 131060,
                )
                // otmena is read once here. The undo action closes over this value, not over the
                // state.
                val operaciya = otmena.value
                composer.startReplaceGroup(-238977182)
                if (operaciya != null) {
                    composer.startReplaceGroup(-1224400529)
                    val otmena = otmena
                    val baza = baza
                    val otvetNaVopros = otvetNaVopros
                    // The undo action is rebuilt when baza or the operation instance changes, so a
                    // click acts on the operation and database shown now.
                    val changedInstances = composer.changedInstance(baza) or composer.changedInstance(operaciya)
                    var remembered = composer.rememberedValue()
                    if (changedInstances || remembered === Composer.Empty) {
                        // Undo: re-add a deleted operation as a new record, or restore the edited one.
                        remembered = {
                            if (baza.odna(operaciya.id) == null) {
                                // The copy is inserted with id and uid reset rather than keeping
                                // the values of the missing record.
                                baza.dobavit(
                                    operaciya.copy(
                                        id = 0L,
                                        uid = "",
                                    ),
                                )
                            } else {
                                // The record still exists, so the saved operation overwrites its
                                // current fields.
                                baza.izmenit(operaciya)
                            }
                            otmena.value = null
                            otvetNaVopros.value = "Вернул как было."
                            Izmeneniya.otmetit()
                        }
                        // After the database write, the action clears otmena, which removes this
                        // button on the next composition. It then sets the reply text and finally
                        // calls Izmeneniya.otmetit.
                        composer.updateRememberedValue(remembered)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val function = remembered as () -> Unit
                    composer.endReplaceGroup()
                    TextButton(
                        onClick = function,
                        content = `ComposableSingletons$GlavnayaActivityKt`.`lambda$_1466945806`,
                        `$composer` = composer,
                        `$changed` = 805306368,
                        `$default` = 510,
                    )
                }
                // The undo group is closed whether or not the button was shown, so the group
                // structure stays the same in both cases.
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val otvetNaVopros = otvetNaVopros
                var remembered = composer.rememberedValue()
                // Clearing the answer needs no keys. The lambda keeps the otvetNaVopros state
                // captured at first composition.
                if (remembered === Composer.Empty) {
                    remembered = { otvetNaVopros.value = "" }
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val function = remembered as () -> Unit
                composer.endReplaceGroup()
                TextButton(
                    onClick = function,
                    content = `ComposableSingletons$GlavnayaActivityKt`.`lambda$_971402546`,
                    `$composer` = composer,
                    `$changed` = 805306374,
                    `$default` = 510,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
