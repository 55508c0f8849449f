/*
 * Shows a dialog that explains, in plain terms, how the budget figure in a Raschet was reached:
 * the period, the income for it and where that income comes from, what has been spent and what
 * remains, the five biggest spending categories and the five largest expenses, and fixed tips.
 * Operations are loaded from Baza once when the dialog opens, from the period start to today. When
 * Byudzhet.tolkoLichnoe is set, entries in the "ip" wallet are dropped. A separate 62-day salary
 * check can show a warning with a button that clears the payday setting through Nastroyki and then
 * calls Izmeneniya.otmetit.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Окно «на пальцах»: простым языком и строками расшифровывает главную цифру.
@Composable
fun OknoRaschyota(raschet: Raschet, zakryt: () -> Unit) {
    val kontekst = LocalContext.current
    // Today is the upper bound for both history queries below, the period list and the 62-day
    // salary check.
    val seg = LocalDate.now()

    // История собирается один раз, при открытии окна
    val operacii = remember {
        // The remember has no keys, so the list is built once while the dialog stays in
        // composition. The filter drops "ip" wallet entries only when tolkoLichnoe is true and
        // keeps everything otherwise.
        Baza.poluchit(kontekst).zaDni(raschet.period.nachalo, seg)
            .filter { !(Byudzhet.tolkoLichnoe && it.koshelek == "ip") }
    }
    val rashody = operacii.filter { !it.dohod }
    // Sums expenses per category and keeps the top five by total. For example, Еда 300 + 200 and
    // Такси 400 give Еда 500 and then Такси 400. The sort is stable, so equal totals keep the
    // order in which their categories first appeared.
    val poKat = rashody.groupBy { it.kategoriya }
        .mapValues { zbir: Map.Entry<String, List<Operaciya>> ->
            zbir.value.sumOf { it.summa }
        }
        .entries
        .sortedByDescending { it.value }
        .take(5)

    // These are the five largest single expenses across all categories, so one category can fill
    // every slot.
    val krupnye = rashody.sortedByDescending { it.summa }.take(5)

    // The branches are checked in order, and a manually set monthly income always wins. Without
    // one, suppose bezZarplaty is true, plan is 50000 and dohody is 30000: the plan is then
    // described as a three-month average. If plan is null, zero, or equal to dohody, the text
    // falls back to income received since the period start.
    val istochnik = when {
        Nastroyki.dohodPlanZadan(kontekst) ->
            "доход в месяц, который вы указали в «Ещё»"
        raschet.bezZarplaty && (raschet.plan ?: 0L) > 0L && raschet.plan != raschet.dohody ->
            "средний личный доход за 3 прошлых месяца" +
                " (зарплаты нет — беру среднее)"
        else ->
            "доходы, пришедшие с ${podpisDnya(raschet.period.nachalo).lowercase()}"
    }

    AlertDialog(
        onDismissRequest = zakryt,
        confirmButton = {
            TextButton(onClick = zakryt) {
                Text("Понятно")
            }
        },
        title = {
            Text("Откуда эта цифра")
        },
        text = {
            // Длинный разбор — со скроллом
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                val nachaloTekst = podpisDnya(raschet.period.nachalo).lowercase()
                // The day shown is konec minus one, so konec is treated as an exclusive end. For
                // example, a konec on the 25th is shown as ending on the 24th.
                val konecTekst = podpisDnya(raschet.period.konec.minusDays(1)).lowercase()
                val pometka =
                    if (raschet.bezZarplaty) " (календарный месяц — дни зарплаты не заданы)" else ""
                Text(
                    text = "Период: с $nachaloTekst по $konecTekst$pometka",
                    fontSize = 14.sp
                )
                // A null plan is printed as 0 rather than hiding the line.
                Text(
                    text = "Доход на период: ${Summa.tekst(raschet.plan ?: 0L)}" +
                        " — $istochnik.",
                    fontSize = 14.sp
                )
                val potrachenoTekst = Summa.tekst(raschet.potracheno)
                val ostatok = raschet.ostatok
                // A null ostatok is likewise shown as 0.
                Text(
                    text = "Уже потрачено: $potrachenoTekst." +
                        " Осталось: ${Summa.tekst(ostatok ?: 0L)}" +
                        " на ${dney(raschet.dneyOstalos)}.",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Both headings depend on poKat. Since both lists come from the same rashody,
                // krupnye is empty exactly when poKat is empty.
                if (poKat.isNotEmpty()) {
                    Text(
                        text = "Больше всего ушло:",
                        modifier = Modifier.padding(top = 8.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                    for (entry in poKat) {
                        val emoji = Kategorii.emoji(entry.key)
                        val kategoriya = entry.key
                        val summaTekst = Summa.tekst(entry.value)
                        Text(
                            text = "• $emoji $kategoriya — $summaTekst",
                            fontSize = 13.sp
                        )
                    }
                    Text(
                        text = "Самые крупные:",
                        modifier = Modifier.padding(top = 6.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                    for (operaciya in krupnye) {
                        val opisanie = operaciya.opisanie
                        val summaTekst = Summa.tekst(operaciya.summa)
                        val denTekst = podpisDnya(operaciya.den).lowercase()
                        Text(
                            text = "• $opisanie — $summaTekst ($denTekst)",
                            fontSize = 13.sp
                        )
                    }
                }

                // Подсказка, если дни зарплаты заданы, а зарплат не видно 2 месяца
                val dniZarplaty = remember { Nastroyki.dniZarplaty(kontekst) }
                // История нужна только для этой проверки; грузим один раз
                val zarplatCount = remember {
                    // This count ignores the period and the "ip" filter. It counts income entries
                    // whose category is exactly "Зарплата" over the last 62 days.
                    Baza.poluchit(kontekst)
                        .zaDni(seg.minusDays(62), seg)
                        .count { it.dohod && it.kategoriya == "Зарплата" }
                }
                // dniZarplaty is remembered, so clearing the setting below does not hide this
                // warning. The button is instead replaced by a confirmation.
                if (dniZarplaty.isNotEmpty() && zarplatCount == 0) {
                    val state = remember { mutableStateOf(false) }
                    val preduprezhdenie = "⚠️ Заданы дни зарплаты ${dniZarplaty.joinToString(" и ")}, " +
                        "а зарплат за 2 месяца нет. Если зарплаты нет — уберите дни: " +
                        "посчитаю по среднему доходу."
                    Text(
                        text = preduprezhdenie,
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color(0xFFC62828),
                        fontSize = 13.sp
                    )
                    if (!state.value) {
                        // An empty string is written to clear the payday days.
                        TextButton(onClick = {
                            Nastroyki.zapisatDni(kontekst, "")
                            state.value = true
                            Izmeneniya.otmetit()
                        }) {
                            Text("Убрать дни зарплаты")
                        }
                    } else {
                        Text(
                            text = "Убрал ✅",
                            fontSize = 13.sp
                        )
                    }
                }

                Text(
                    text = "Цифра «не та»?",
                    modifier = Modifier.padding(top = 10.dp),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "• Деловые траты (аренда собственникам, связь и интернет" +
                        " квартир, расходники) отметьте «💼 ИП» или проектом —" +
                        " они уйдут из личного счёта" +
                        " (в «Ещё → ИП» включите «можно сегодня — только личные»).\n" +
                        "• Нет зарплаты — не задавайте дни зарплаты: считаю по среднему доходу." +
                        " Или укажите доход в месяц сами.\n" +
                        "• Переводы себе между картами не считаются —" +
                        " впишите ФИО в «Ещё → ИП».",
                    fontSize = 13.sp
                )
            }
        }
    )
}
