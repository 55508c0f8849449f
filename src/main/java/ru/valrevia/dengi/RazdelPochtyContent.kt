/*
 * Builds the mail section of a settings screen. It has fields for the mailbox address, password
 * and folder, plus an auto-check checkbox and a list of receipts that have no matching expense.
 * Every value is a MutableState owned by the caller and passed in, so this code only reads and
 * writes those states. Each mail action first saves the settings through Pochta.zapisat, clears
 * the password field, and then hands a block that returns a message string to razdelPochtyVFone,
 * together with idet, status and izm. Bumping izm forces the waiting-receipt count to be
 * recomputed; buttons stay disabled while idet is true.
 */
package ru.valrevia.dengi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extension on ColumnScope, so each element is stacked in the caller's Column. bezPary holds the
 * unmatched receipts. Choosing one to view is reported only by writing it into pokazat.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.RazdelPochtyContent(
    context: Context,
    bezPary: List<ChekZapis>,
    izm: MutableIntState,
    idet: MutableState<Boolean>,
    status: MutableState<String>,
    adres: MutableState<String>,
    parol: MutableState<String>,
    papka: MutableState<String>,
    papki: MutableState<List<String>>,
    avto: MutableState<Boolean>,
    pokazat: MutableState<ChekZapis?>,
) {
    Text(
        "Телефон сам заходит в вашу почту и читает только папку с чеками (Ozon, Wildberries, ОФД…). Чек прикрепляется к трате с той же суммой — так видно, ЧТО куплено. Пароль хранится зашифрованным в телефоне, письма никуда не отправляются.",
        fontSize = 13.sp,
    )
    // The waiting-receipts card appears only once Pochta.nastroena reports the mail is set up. Its
    // count is keyed on izm, so any action that increments izm makes it re-read
    // BrauzerChekov.zhdut.
    if (Pochta.nastroena(context)) {
        // Recount the receipts waiting in the browser whenever izm changes
        val kol = remember(izm.intValue) { BrauzerChekov.zhdut(context).size }
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            colors = CardDefaults.cardColors(containerColor = OazisCveta.pesok),
        ) {
            KartochkaOzhidayushchih(kol, context, idet, status, izm)
        }
    }
    // The address also gates both action buttons, which need an '@' in it.
    OutlinedTextField(
        value = adres.value,
        onValueChange = { adres.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { MetkaAdresa() },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    // The password is masked on screen, and the field is emptied after every save, so it normally
    // shows blank on return.
    OutlinedTextField(
        value = parol.value,
        onValueChange = { parol.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { MetkaParolya(context) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    OutlinedTextField(
        value = papka.value,
        onValueChange = { papka.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { MetkaPapki() },
        singleLine = true,
    )
    // Folder chips appear only after a folder fetch has filled papki; VyborPapki receives papka so
    // it can set the chosen folder.
    if (papki.value.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            VyborPapki(papki, papka)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = avto.value, onCheckedChange = { avto.value = it })
        Text("Проверять раз в день сам", fontSize = 14.sp)
    }
    Row {
        OutlinedButton(
            onClick = { invokeSaveAndFetch(context, adres, parol, papka, avto, papki, idet, status, izm) },
            enabled = !idet.value && adres.value.contains('@'),
        ) {
            NadpisPoluchitPapki()
        }
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = { invokeSaveAndTakeCheques(context, adres, parol, papka, avto, idet, status, izm) },
            enabled = !idet.value && adres.value.contains('@'),
        ) {
            NadpisZabratCheki(idet)
        }
    }
    // The status text is hidden when empty; disconnecting clears it.
    if (status.value.isNotEmpty()) {
        Text(status.value, color = OazisCveta.zelenyyTemnyy, fontSize = 13.sp)
    }
    Text(
        "Пароль приложения: Mail.ru — «Безопасность → Пароли для внешних приложений» (доступ «IMAP»); Gmail — включить двухэтапную проверку → «Пароли приложений»; Яндекс — «Безопасность → Пароли приложений → Почта» и в настройках почты включить IMAP. Основной пароль сюда не вводите.",
        color = OazisCveta.seryy,
        fontSize = 12.sp,
    )
    // Pochta.sbrosit runs synchronously in the click, before the block that calls Pochta.zabrat is
    // handed off, so the reset happens before the new fetch.
    if (Pochta.nastroena(context)) {
        TextButton(
            onClick = {
                Pochta.sbrosit(context)
                razdelPochtyVFone(idet, status, izm) { Pochta.zabrat(context) }
            },
            enabled = !idet.value,
        ) {
            NadpisSbrosit()
        }
    }
    // The last lambda passed to KnopkaUdalit removes the stored mail data through Pochta.zabyt. It
    // also blanks the local address and status, so the form stops showing the old account.
    if (Pochta.nastroena(context)) {
        KnopkaUdalit(
            "Отключить почту",
            "почту " + Pochta.adres(context),
            OazisCveta.seryy,
            "Пароль удалится из телефона; чеки останутся.",
        ) {
            // Forget the stored account first, then clear the on-screen state.
            Pochta.zabyt(context)
            adres.value = ""
            status.value = ""
        }
    }
    // The message is built from the result of Cheki.sopostavitOzhidayushchie appended to a fixed
    // prefix.
    if (bezPary.isNotEmpty()) {
        TextButton(
            onClick = {
                razdelPochtyVFone(idet, status, izm) {
                    "Прикрепил к тратам: " + Cheki.sopostavitOzhidayushchie(context)
                }
            },
            enabled = !idet.value,
        ) {
            NadpisPrikrepit()
        }
    }
    if (bezPary.isNotEmpty()) {
        Text(
            "Чеки без траты (" + bezPary.size + ") — появится трата с той же суммой, прикреплю сам:",
            modifier = Modifier.padding(top = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
        // Only the first 15 unmatched receipts are listed
        for (zapis in bezPary.take(15)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    podpisDnya(zapis.den) + " · " + zapis.magazin + " · " + Summa.tekst(zapis.summa),
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                )
                TextButton(onClick = { selectZapis(zapis, pokazat) }) {
                    NadpisPokazat()
                }
                // Creates an expense from the receipt. It uses the receipt's amount, day and time,
                // picks a category from the shop name plus the receipt text, and uses a fixed
                // description when the shop name is empty. The expense is tagged with source
                // "chek" and state "podtverdit". Matching then runs after the insert so the new
                // expense can pair with waiting receipts. Incrementing izm refreshes the count
                // above.
                TextButton(onClick = {
                    Baza.poluchit(context).dobavit(
                        Operaciya(
                            summa = zapis.summa,
                            dohod = false,
                            kategoriya = Kategorii.uznat(zapis.magazin + " " + zapis.tekst, false),
                            opisanie = zapis.magazin.ifEmpty { "Покупка по чеку" },
                            den = zapis.den,
                            vremya = zapis.vremya,
                            istochnik = "chek",
                            sostoyanie = "podtverdit"
                        )
                    )
                    Cheki.sopostavitOzhidayushchie(context)
                    izm.intValue = izm.intValue + 1
                    Izmeneniya.otmetit()
                }) {
                    NadpisDobavit()
                }
            }
        }
    }
}

/**
 * Saves the settings, empties the password state, and then requests the mailbox folder list. The
 * block stores the list in papki and returns a count message; for example, three folders give
 * "Папок: 3. Выберите папку с чеками.".
 */
private fun invokeSaveAndFetch(
    context: Context,
    adres: MutableState<String>,
    parol: MutableState<String>,
    papka: MutableState<String>,
    avto: MutableState<Boolean>,
    papki: MutableState<List<String>>,
    idet: MutableState<Boolean>,
    status: MutableState<String>,
    izm: MutableIntState
) {
    Pochta.zapisat(
        context,
        adres.value,
        parol.value,
        papka.value,
        avto.value
    )
    // The password has already been handed to Pochta.zapisat, so clearing it here only empties the
    // on-screen field.
    parol.value = ""
    razdelPochtyVFone(idet, status, izm) {
        val vsePapki = Pochta.papki(context)
        papki.value = vsePapki
        "Папок: " + papki.value.size + ". Выберите папку с чеками."
    }
}

/**
 * Same save-then-clear sequence as invokeSaveAndFetch, but the block returns whatever
 * Pochta.zabrat returns as the message.
 */
private fun invokeSaveAndTakeCheques(
    context: Context,
    adres: MutableState<String>,
    parol: MutableState<String>,
    papka: MutableState<String>,
    avto: MutableState<Boolean>,
    idet: MutableState<Boolean>,
    status: MutableState<String>,
    izm: MutableIntState
) {
    Pochta.zapisat(
        context,
        adres.value,
        parol.value,
        papka.value,
        avto.value
    )
    parol.value = ""
    razdelPochtyVFone(idet, status, izm) { Pochta.zabrat(context) }
}

/**
 * Opening a receipt only sets pokazat; displaying it is left to whoever observes that state.
 */
private fun selectZapis(zapis: ChekZapis, pokazat: MutableState<ChekZapis?>) {
    pokazat.value = zapis
}
