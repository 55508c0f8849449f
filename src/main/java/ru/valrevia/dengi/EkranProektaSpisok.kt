/*
 * Builds the lazy list of a project's detail screen and holds small read and write helpers for
 * Compose state holders. addProektItems appends items in a fixed order: the header, a rent block
 * only for type "kvartira", reminders, a quick-blocks panel only for type "smeny", points, shifts
 * for "smeny", up to 200 operations, then a monthly summary. Most of its inputs are shared state
 * holders, and the operation rows report a tapped record through editZapis. dismissAndRun clears a
 * flag before running its action.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Each accessor only reads or assigns the value of the holder it is given, so a caller that reads
 * through one inside composition observes that state.
 */
internal fun readIntState(state: MutableIntState): Int = state.intValue

internal fun readStringState(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOtherFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeOtherFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNullableFlag(state: MutableState<Boolean?>): Boolean? = state.value

private fun readOperaciyaState(state: MutableState<Operaciya?>): Operaciya? = state.value

private fun readProektState(state: MutableState<Proekt?>): Proekt? = state.value

/** Добавляет в LazyListScope все items детального экрана проекта. */
internal fun LazyListScope.addProektItems(
    proekt: Proekt,
    otchet: Proekty.Otchet,
    context: Context,
    zapisi: List<Operaciya>,
    onBack: () -> Unit,
    otchetVse: Proekty.Otchet,
    snimokMap: MutableState<Map<Int, Snimok>>,
    revision: MutableIntState,
    ot: LocalDate,
    seg: LocalDate,
    novaya: MutableState<Boolean?>,
    novayaTochka: MutableState<Boolean>,
    nastroyki: MutableState<Boolean>,
    izmenilos: () -> Unit,
    editProekt: MutableState<Proekt?>,
    editZapis: MutableState<Operaciya?>,
    period: MutableState<String>,
) {
    // ── Шапка проекта ──────────────────────────────────────────────────────
    item {
        // The header gets the state holders for period, revision, novaya, nastroyki and
        // novayaTochka rather than their current values.
        EkranProektaLambda(
            nazad      = onBack,
            project    = proekt,
            otchet     = otchet,
            vsyoVremya = otchetVse,
            zapisi     = zapisi,
            period     = period,
            context    = context,
            izm        = revision,
            ot         = ot,
            seg        = seg,
            novaya     = novaya,
            nastr      = nastroyki,
            tochka     = novayaTochka,
        )
    }

    // ── КВАРТИРА ──────────────────────────────────────────────────────────
    if (proekt.tip == "kvartira") {
        item {
            BlokArendyItem(
                project     = proekt,
                start       = ot,
                end         = seg,
                changeCount = revision
            )
        }
    }

    item {
        NapominaniyItem(proekt)
    }

    // ── СМЕНЫ: быстрые блоки ──────────────────────────────────────────────
    if (proekt.tip == "smeny") {
        item {
            // The panel key includes the project uid, so each project gets its own key for this
            // panel, which starts expanded.
            BlockListShell(panelKey = "q.blocks.${proekt.uid}", defaultExpanded = true) {
                ZapravkiItem(
                    project       = proekt,
                    onChanged     = izmenilos,
                    changeCount   = revision
                )
            }
        }
    }

    // ── Точки: самые крупные сверху ───────────────────────────────────────
    if (otchet.tochki.isNotEmpty()) {
        item {
            TochkiHeaderItem(proekt)
        }
        // sortedWith returns a new list, so otchet.tochki keeps its order, and the item keys and
        // the index i both refer to this sorted copy.
        val tochki = otchet.tochki.sortedWith(ProektPoChistymiDesc<Unit>())
        items(tochki.size, key = { tochki[it].first.uid }) { i ->
            ProektItemsBlock(tochki, proekt, zapisi, editProekt, i)
        }
    }

    // ── Смены проекта ─────────────────────────────────────────────────────
    if (proekt.tip == "smeny") {
        // The shift list is loaded from context again each time addProektItems runs for a "smeny"
        // project, and the "s" prefix keeps shift keys apart from the "z" operation keys in the
        // same list.
        val allSmeny = Taksi.smeny(context, proekt.uid)
        if (allSmeny.isNotEmpty()) {
            item {
                BlockListHeaderCol(title = "🚗 СМЕНЫ")
            }
            items(allSmeny.size, key = { "s${allSmeny[it].nachalo}" }) { i ->
                SmenaItemsBlock(allSmeny, i)
            }
        }
    }

    // ── Операции проекта (не больше 200) ──────────────────────────────────
    item {
        BlockListHeaderCol(
            title        = "📋 ЗАКАЗЫ",
            smallSubtext = "тапни на знак ⋯ — откроется",
            smallSubAlpha= 0.75f,
            smallSubSize= 10.sp,
        )
    }

    // The placeholder is the only row here when there are no records, because the items call below
    // then adds nothing.
    if (zapisi.isEmpty()) item {
        NetOperaciy(proekt)
    }

    // take(200) keeps the first 200 records in the order of zapisi, or all of them if there are
    // fewer, and tapping a row puts that record into editZapis.
    items(zapisi.take(200), key = { "z${it.id}" }) { z ->
        OperaciyaStroka(z) { editZapis.value = z }
    }

    item {
        PoMesyacamItem(otchetVse)
    }
}

/** Сбрасывает флаг и выполняет действие. */
private fun dismissAndRun(onDone: () -> Unit, flag: MutableState<Boolean>) {
    // The flag is set to false before onDone runs, so the action already sees the flag cleared.
    writeFlag(flag, false)
    onDone()
}

internal fun readSecondStringState(state: MutableState<String>): String = state.value

internal fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFourthFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFourthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
