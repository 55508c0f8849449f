/*
 * Drives the «Ещё» tab and the services behind it under Robolectric. Some tests render a section
 * with Okna and act on it through visible texts; others call Vypiski, Kopiya, Ochistka, Pravila,
 * TBiznes and the like directly and check the records through baza. Statement tests build a CSV,
 * PDF, 1C or xlsx file. They either open it through VypiskaActivity with an intent or feed its
 * bytes to Vypiski.izBaytov. The T-Business tests install FalshivoeHranilishche, start a
 * StendTBiznesa stand and write its address into preferences before syncing. After every test,
 * zakryt waits for background work, calls Baza.zabyt and clears the search text.
 */
package ru.valrevia.dengi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import java.io.File
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.valrevia.tbiznes.StendTBiznesa

/** Вкладка «Ещё»: поиск, выписки и журнал, выгрузка, копия, очистка, правила, Т-Бизнес. */
@RunWith(RobolectricTestRunner::class)
class EshcheTest {
    /**
     * Both this and baza below are getters, so they are read anew on each access and follow the
     * current test's application context and database.
     */
    private val c: Context get() = ApplicationProvider.getApplicationContext()
    private val baza get() = Baza.poluchit(c)

    /**
     * Order matters: background work started by a screen is awaited before the database is
     * forgotten. poiskEshche is reset so the next test's «Ещё» screen starts unfiltered.
     */
    @After fun zakryt() { Okna.dozhdatsyaFona(); Baza.zabyt(); Navigaciya.poiskEshche = null }

    /**
     * Builds a manual expense dated yesterday in the lichnoe wallet by default. summa is in
     * kopecks, so 25050 shows as 250,50 in the export test.
     */
    private fun op(opisanie: String, summa: Long, dohod: Boolean = false, koshelek: String = "lichnoe",
                   den: LocalDate = LocalDate.now().minusDays(1)) =
        Operaciya(summa = summa, dohod = dohod, kategoriya = "Прочее", opisanie = opisanie, den = den,
            istochnik = "ruchnoy", koshelek = koshelek)

    @Test fun poiskPokazyvaetTolkoNaydennyeRazdely() {
        Okna.pokazat { EkranEshche() }
        // With no search text every section title is listed. The access-code entry only appears
        // after «Дополнительно» is opened.
        for (r in listOf("Банки: уведомления и СМС", "Мои счета: остатки", "Мои карты, счета и договоры",
                "Выписка из банка", "Очистить и начать заново", "Правила распределения", "Зарплата и «можно сегодня»"))
            assertTrue(r, Okna.est(r))
        Okna.nazhat("Дополнительно")
        assertTrue(Okna.est("Код доступа"))

        // The search text is set through Navigaciya.poiskEshche, and idle lets the screen
        // recompose. «остаток» must keep the balances section, hide unrelated ones and not show
        // the empty-result message.
        Navigaciya.poiskEshche = "остаток"
        Okna.idle()
        assertTrue(Okna.est("Мои счета: остатки"))
        assertFalse(Okna.est("Правила распределения"))
        assertFalse(Okna.est("Ничего не нашёл"))

        // A query that matches no section leaves only «Ничего не нашёл».
        Navigaciya.poiskEshche = "щщщщщ"
        Okna.idle()
        assertTrue(Okna.est("Ничего не нашёл"))
        assertFalse(Okna.est("Мои счета: остатки"))
    }

    @Test fun vypiskaCsvCherezEkranIOtmenaZagruzki() {
        // Two semicolon-separated rows with comma decimals. One is -250,00 two days ago with a
        // 12:30:00 time; the other is 50 000,00 yesterday with a date only and a space as
        // thousands separator. There are no balance columns, so the screen must say there is
        // nothing to reconcile.
        val f = File(c.cacheDir, "vypiska.csv")
        f.writeText("Дата операции;Сумма операции;Описание;Категория\n" +
            "${LocalDate.now().minusDays(2).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))} 12:30:00;-250,00;Кофейня Зерно;Рестораны\n" +
            "${LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))};50 000,00;Зарплата;Пополнения\n")
        // ACTION_VIEW with a file Uri is the open-with path. The screen must count both rows as
        // new before offering «Записать 2».
        Robolectric.buildActivity(VypiskaActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup()
        Okna.dozhdatsya("новых: 2")
        assertTrue(Okna.est("В CSV нет остатков — сверить не с чем"))
        Okna.nazhat("Записать 2")
        Okna.dozhdatsya("Записано: 2")

        // The newest journal entry describes this import. udalitImport removes exactly the two
        // rows it wrote and returns 2. The entry stays in the journal, marked otmenen.
        val z = Vypiski.zhurnal(c).first()
        assertEquals(2, z.zapisano)
        assertEquals(2, baza.skolko())
        assertEquals(2, baza.udalitImport(z.id))
        assertEquals(0, baza.skolko())
        assertTrue(Vypiski.zhurnal(c).first().otmenen)
    }

    @Test fun vypiskaPdfTbankIzDrugogoPrilozheniya() {
        // Dates in the dd.MM.yyyy form the statement text uses, n days before today.
        fun d(n: Long) = LocalDate.now().minusDays(n).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val f = File(c.cacheDir, "spravka.pdf")
        // PDFBox for Android needs its resources initialised with a Context before fonts are
        // loaded.
        PDFBoxResourceLoader.init(c)
        PDDocument().use { doc ->
            val stranica = PDPage().also { doc.addPage(it) }
            // шрифт с кириллицей и ₽ (пакет fonts-dejavu-core ставит .ci/run)
            val shrift = PDType0Font.load(doc, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
            // Writes four lines at 9 pt with 14 pt leading: a heading, a 250.00 expense with two
            // date-times, a 50 000.00 income with two dates, and a totals line the operations can
            // be checked against.
            PDPageContentStream(doc, stranica).use { s ->
                s.beginText(); s.setFont(shrift, 9f); s.setLeading(14f); s.newLineAtOffset(30f, 750f)
                for (l in listOf("Движение средств за период", "${d(2)} 12:30 ${d(2)} 12:31 -250.00 ₽ -250.00 ₽ Аптека Ригла",
                        "${d(1)} ${d(1)} +50 000.00 ₽ +50 000.00 ₽ Зарплата", "Пополнения: 50 000.00 ₽ Расходы: 250.00 ₽")) {
                    s.showText(l); s.newLine()
                }
                s.endText()
            }
            doc.save(f)
        }
        // ACTION_SEND with EXTRA_STREAM is the share path, unlike ACTION_VIEW in the CSV test.
        Robolectric.buildActivity(VypiskaActivity::class.java, Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))).setup()
        Okna.dozhdatsya("новых: 2")
        // The totals, 50 000.00 in and 250.00 out, equal the two operations, so the check must
        // report an exact match.
        assertTrue(Okna.est("Сошлось с итогами справки до копейки"))
        Okna.nazhat("Записать 2")
        Okna.dozhdatsya("Записано: 2")
        // Amounts are stored in kopecks, with the sign turned into dohod: 250.00 → 25_000 expense,
        // 50 000.00 → 5_000_000 income.
        assertEquals(setOf(Triple(25_000L, false, "Аптека Ригла"), Triple(5_000_000L, true, "Зарплата")),
            baza.vseZaDni(LocalDate.now().minusDays(2), LocalDate.now()).map { Triple(it.summa, it.dohod, it.opisanie) }.toSet())
    }

    @Test fun neponyatnyyFaylDaetSoobshchenie() {
        // Text with no recognisable operations must end in a message on screen.
        val f = File(c.cacheDir, "chto-to.txt").apply { writeText("просто текст\nбез операций\n") }
        Robolectric.buildActivity(VypiskaActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup()
        Okna.dozhdatsya("не нашёл операций")
    }

    @Test fun odinSSverkaSOstatkami() {
        // Builds a 1C exchange file in windows-1251: opening balance 1000.00, one 500.00 receipt,
        // one 300.00 payment, and the closing balance passed in.
        fun fayl(konec: String) = ("1CClientBankExchange\nРасчСчет=40802810000000000001\n" +
            "СекцияРасчСчет\nНачальныйОстаток=1000.00\nВсегоПоступило=500.00\nВсегоСписано=300.00\n" +
            "КонечныйОстаток=$konec\nКонецРасчСчет\n" +
            "СекцияДокумент=Платежное поручение\nНомер=1\nДата=10.03.2026\nСумма=500.00\n" +
            "ПлательщикСчет=40702810000000000009\nПлательщик=ООО Ромашка\nПолучательСчет=40802810000000000001\n" +
            "ДатаПоступило=10.03.2026\nНазначениеПлатежа=Оплата по счёту 7\nКонецДокумента\n" +
            "СекцияДокумент=Платежное поручение\nНомер=2\nДата=11.03.2026\nСумма=300.00\n" +
            "ПлательщикСчет=40802810000000000001\nПолучательСчет=40702810000000000077\nПолучатель=ООО Аренда\n" +
            "ДатаСписано=11.03.2026\nНазначениеПлатежа=Аренда за март\nКонецДокумента\nКонецФайла\n")
            .toByteArray(charset("windows-1251"))
        // 1000.00 + 500.00 − 300.00 = 1200.00, so with that closing balance sverka must be true.
        val v = Vypiski.izBaytov(c, fayl("1200.00"))!!
        assertEquals(true, v.sverka)
        assertTrue(v.dlyaIp)
        // Balances and turnovers are in kopecks: 1000.00 → 100000, 1200.00 → 120000, 500.00 →
        // 50000, 300.00 → 30000.
        assertEquals(100000L to 120000L, v.den1Balans to v.balans)
        assertEquals(50000L to 30000L, v.prihod to v.rashod)
        // A closing balance of 1100.00 is 100.00 short of the computed 1200.00, so sverka must be
        // false rather than null.
        assertEquals(false, Vypiski.izBaytov(c, fayl("1100.00"))!!.sverka)
        // UTF-8 с меткой BOM, длиннее 4000 байт: срез для определения формата — посреди буквы
        val utf = String(fayl("1200.00"), charset("windows-1251"))
            .replace("\nРасчСчет", "\nПрограмма=${"Ж".repeat(2100)}\nРасчСчет")
        // Each «Ж» takes two bytes in UTF-8, so 2100 of them alone make 4200 bytes and push the
        // text past the 4000-byte slice. The three leading bytes are the BOM, and reconciliation
        // must still hold.
        assertEquals(true, Vypiski.izBaytov(c, byteArrayOf(-17, -69, -65) + utf.toByteArray())!!.sverka)
    }

    @Test fun vypiskaExcel() {
        // Excel dates are day counts from 1899-12-30. The .5 added below is half a day, which must
        // come back as 12:00.
        val den = LocalDate.now().minusDays(3)
        val serial = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), den)
        // With s set, the cell value is an index into the shared-strings table, not a literal.
        fun yach(r: String, v: String, s: Boolean = false) = "<c r=\"$r\"${if (s) " t=\"s\"" else ""}><v>$v</v></c>"
        // Index order matters: the headers use 0–2, and the description cell refers to 3.
        val strOb = listOf("Дата операции", "Сумма операции", "Описание", "Аптека Ригла")
        val list = "<worksheet><sheetData>" +
            "<row r=\"1\">${yach("A1", "0", true)}${yach("B1", "1", true)}${yach("C1", "2", true)}</row>" +
            "<row r=\"2\">${yach("A2", "$serial.5")}${yach("B2", "-480.5")}${yach("C2", "3", true)}</row>" +
            "</sheetData></worksheet>"
        // An xlsx is a zip. Only the shared strings and the first sheet are written, and izBaytov
        // must still recognise the file as Excel.
        val bayty = java.io.ByteArrayOutputStream().also { bo ->
            java.util.zip.ZipOutputStream(bo).use { z ->
                z.putNextEntry(java.util.zip.ZipEntry("xl/sharedStrings.xml"))
                z.write(("<sst>" + strOb.joinToString("") { "<si><t>$it</t></si>" } + "</sst>").toByteArray())
                z.putNextEntry(java.util.zip.ZipEntry("xl/worksheets/sheet1.xml"))
                z.write(list.toByteArray())
            }
        }.toByteArray()
        val v = Vypiski.izBaytov(c, bayty)!!
        assertEquals("Excel", v.istochnik)
        val s = v.stroki.single()
        // -480.5 becomes 48050 kopecks with dohod false: the sign sets the direction, and the
        // amount is kept positive.
        assertEquals(listOf<Any?>(den, "12:00", 48050L, false, "Аптека Ригла"), listOf(s.den, s.vremya, s.summa, s.dohod, s.opisanie))
    }

    @Test fun vygruzkaCsv() {
        // 25050 kopecks, with quotes inside the description.
        baza.dobavit(op("Кофе \"Зерно\"", 25050))
        val t = Vygruzka.csv(baza.zaDniVse(LocalDate.of(2000, 1, 1), LocalDate.now()))
        // The export starts with a UTF-8 BOM ahead of the header row.
        assertTrue(t.startsWith("\uFEFFДата;Время;Тип;Сумма;"))
        // An expense is written as Расход with a negative comma-decimal sum. Text fields are
        // quoted, and inner quotes are doubled.
        assertTrue(t, t.contains(";Расход;-250,50;\"Прочее\";\"Кофе \"\"Зерно\"\"\";"))
    }

    @Test fun kopiyaIVosstanovlenie() {
        val id = baza.dobavit(op("Аптека", 48000))
        // Salary days live in the dengi preferences, so the copy must carry settings as well as
        // records.
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit().putString("dni_zarplaty", "5, 20").commit()
        val json = Kopiya.sdelat(c)
        // After the copy is taken, the record and the setting are removed. Restoring must return
        // one record and the days 5 and 20.
        baza.udalit(id)
        c.getSharedPreferences("dengi", Context.MODE_PRIVATE).edit().remove("dni_zarplaty").commit()
        assertEquals(1, Kopiya.vosstanovit(c, json))
        assertEquals("Аптека", baza.odna(id)?.opisanie)
        assertEquals(listOf(5, 20), Nastroyki.dniZarplaty(c))
        // A copy whose prilozhenie names another app is refused with IllegalArgumentException.
        assertTrue(runCatching { Kopiya.vosstanovit(c, "{\"prilozhenie\":\"drugoe\"}") }.exceptionOrNull() is IllegalArgumentException)
        // строки не под нынешние столбцы: копия отвергнута, записи на месте
        assertTrue(runCatching { Kopiya.vosstanovit(c, json.replace("\"opisanie\"", "\"opisanie_staroe\"")) }.isFailure)
        assertEquals("Аптека", baza.odna(id)?.opisanie)
        assertEquals(1, baza.skolko())
    }

    @Test fun ochistkaDlyaSebyaIVozvrat() {
        // One personal expense and one ip income. podschet reports one of each, ochistit removes
        // one record and returns 1, and vernut brings it back.
        baza.dobavit(op("Пятёрочка", 70000))
        baza.dobavit(op("Оплата клиента", 900000, dohod = true, koshelek = "ip"))
        assertEquals(1 to 1, Ochistka.podschet(c))
        assertEquals(1, Ochistka.ochistit(c))
        assertEquals(1, baza.skolko())
        assertEquals(1, Ochistka.vernut(c))
        assertEquals(2, baza.skolko())
    }

    @Test fun nachatZanovoNeTrogaetOplatuIKody() {
        val d = c.getSharedPreferences("dengi", Context.MODE_PRIVATE)
        // Seeds the first launch time, last bank name and salary days in dengi, plus a friend code
        // in kody_dostupa.
        d.edit().putLong("pervyy_zapusk", 5L).putString("bank_posledniy_imya", "Банк").putString("dni_zarplaty", "5").commit()
        c.getSharedPreferences("kody_dostupa", Context.MODE_PRIVATE).edit().putString("drug_kod", "K1").commit()
        baza.dobavit(op("Такси", 40000))
        // KROME_NASTROEK wipes records and the last bank name but keeps the first launch, salary
        // days and access codes. vernut then restores the record and the bank name together.
        Ochistka.nachatZanovo(c, Ochistka.Rezhim.KROME_NASTROEK)
        assertEquals(0, baza.skolko())
        assertEquals(5L, d.getLong("pervyy_zapusk", 0))
        assertFalse(d.contains("bank_posledniy_imya"))
        assertEquals("5", d.getString("dni_zarplaty", null))
        assertEquals("K1", c.getSharedPreferences("kody_dostupa", Context.MODE_PRIVATE).getString("drug_kod", null))
        Ochistka.vernut(c)
        assertEquals(1, baza.skolko())
        assertEquals("Банк", d.getString("bank_posledniy_imya", null))
    }

    @Test fun nachatZanovoOperaciiSnimaetTolkoUdalennyeOplaty() {
        val svoya = baza.odna(baza.dobavit(op("Перевод от Иван П.", 900_000, dohod = true)))!!
        // The second income carries avtor «Аня»; the first has none.
        val semi = baza.odna(baza.dobavit(op("Перевод от Пётр С.", 800_000, dohod = true).copy(avtor = "Аня")))!!
        val den = LocalDate.now()
        // Bookings are saved with an empty oplata_uid and then linked by direct SQL, one payment
        // each.
        Arenda.zapisat(c, listOf(Bron(0, "Кв. 5", den.minusDays(5), den.minusDays(3), 900_000, ""),
            Bron(0, "Кв. 6", den.minusDays(8), den.minusDays(6), 800_000, "")))
        for (b in Arenda.vse(c)) baza.writableDatabase.execSQL("UPDATE broni SET oplata_uid = ? WHERE id = ?",
            arrayOf(if (b.obyekt == "Кв. 5") svoya.uid else semi.uid, b.id))
        // The OPERACII reset must clear the link only for the booking whose payment it removed.
        // The booking paid by the record with an avtor keeps its uid.
        Ochistka.nachatZanovo(c, Ochistka.Rezhim.OPERACII)
        assertEquals(mapOf("Кв. 5" to "", "Кв. 6" to semi.uid), Arenda.vse(c).associate { it.obyekt to it.oplataUid })
    }

    @Test fun pravilaKategoriyaIKopilkaSOtmenoy() {
        val kofe = baza.dobavit(op("Кофейня Зерно", 25000))
        val perevod = baza.dobavit(op("Перевод на накопительный счёт", 100000))
        // A kategoriya rule on «зерно». primenitKProshlym returns how many past records changed;
        // here only the coffee shop matches.
        val p1 = Pravilo(0, "зерно", false, false, "kategoriya", "Кафе и доставка")
        // The rule is applied with the id dobavit returned, so it refers to the stored rule.
        assertEquals(1, Pravila.primenitKProshlym(c, p1.copy(id = Pravila.dobavit(c, p1))))
        assertEquals("Кафе и доставка", baza.odna(kofe)?.kategoriya)

        // A kopilka rule sends matching transfers to «Отпуск»: the record becomes skryto and its
        // 100000 kopecks count as saved.
        val p2 = Pravilo(0, "накопительн", true, false, "kopilka", "Отпуск")
        val p2s = p2.copy(id = Pravila.dobavit(c, p2))
        assertEquals(1, Pravila.primenitKProshlym(c, p2s))
        assertEquals("skryto", baza.odna(perevod)?.sostoyanie)
        assertEquals(100000L, Kopilki.vse(c).first { it.imya == "Отпуск" }.nakopleno)
        // otmenit undoes the rule on its one record, sets the record back to ok, empties the piggy
        // bank and drops the rule, leaving only «зерно».
        assertEquals(1, Pravila.otmenit(c, p2s))
        assertEquals("ok", baza.odna(perevod)?.sostoyanie)
        assertEquals(0L, Kopilki.vse(c).first { it.imya == "Отпуск" }.nakopleno)
        assertEquals(listOf("зерно"), Pravila.vse(c).map { it.soderzhit })
    }

    @Test fun pravilaPodskazkaCherezRazdel() {
        // Three similar transfers to an account ending 4475, with sums 50000, 50001 and 50002,
        // must lead the section to suggest a rule.
        repeat(3) { baza.dobavit(op("Перевод на счёт …4475 пополнение", 50000L + it)) }
        Okna.pokazat { RazdelPravil() }
        assertTrue(Okna.est("переводы на счёт …4475"))
        // Accepting and saving stores a rule on «4475» that changes all three records. It puts
        // 50000 + 50001 + 50002 = 150003 into «Копилка».
        Okna.nazhat("Завести правило")
        Okna.nazhat("Сохранить")
        Okna.dozhdatsya("Правило сохранено, изменено прошлых записей: 3.")
        assertEquals(listOf("4475"), Pravila.vse(c).map { it.soderzhit })
        assertEquals(150003L, Kopilki.vse(c).first { it.imya == "Копилка" }.nakopleno)
    }

    @Test fun tbiznesSinhronizaciyaSoStenda() {
        // zapisatToken encrypts with a key from AndroidKeyStore, so this provider must be
        // registered first.
        FalshivoeHranilishche.postavit()
        val nomer = "40802810900000000001"
        // The stand accepts only the token given here. Its address goes into dengi_tbiznes so
        // TBiznes talks to it.
        StendTBiznesa("tok-1").use { stend ->
            stend.dobavitSchet(JSONObject().put("accountNumber", nomer).put("name", "Счёт ИП")
                .put("accountType", "Current").put("status", "NORM").put("balance", JSONObject().put("balance", 12345.67)))
            // Two hours ago falls inside the window from yesterday to today that is queried below.
            val kogda = OffsetDateTime.now().minusHours(2).toString()
            stend.dobavitOperaciyu(nomer, JSONObject().put("operationId", "a1").put("operationDate", kogda)
                .put("typeOfOperation", "Credit").put("accountAmount", "1500.50").put("category", "contragentIncome")
                .put("counterParty", JSONObject().put("name", "ООО Ромашка")).put("payPurpose", "Оплата по счёту 7"))
            stend.dobavitOperaciyu(nomer, JSONObject().put("operationId", "a2").put("operationDate", kogda)
                .put("typeOfOperation", "Debit").put("accountAmount", "-300").put("category", "fee")
                .put("description", "Комиссия за обслуживание"))
            val p = c.getSharedPreferences("dengi_tbiznes", Context.MODE_PRIVATE)
            p.edit().putString("adres", stend.adres).commit()

            TBiznes.zapisatToken(c, "chuzhoy")
            // A token the stand does not know must make sinhr report 401.
            assertTrue(TBiznes.sinhr(c).contains("401"))

            TBiznes.zapisatToken(c, "tok-1")
            // Both operations are new on the first sync. Amounts become kopecks regardless of
            // sign: 1500.50 → 150050 and -300 → 30000, all in the ip wallet. The 12345.67 balance
            // is stored as 1234567.
            val itog = TBiznes.sinhr(c)
            assertTrue(itog, itog.contains("новых 2"))
            val ops = baza.zaDniVse(LocalDate.now().minusDays(1), LocalDate.now())
            assertEquals(setOf(150050L, 30000L), ops.map { it.summa }.toSet())
            assertTrue(ops.all { it.koshelek == "ip" })
            assertEquals(1234567L, Karty.vse(c).first { it.nomer == nomer }.ostatok)
            // A second sync against the unchanged stand must report nothing new.
            assertTrue(TBiznes.sinhr(c).contains("новых нет"))
        }
    }

    @Test fun tbiznesVypiskaStranicamiPoKursoru() {
        FalshivoeHranilishche.postavit()
        val nomer = "40802810900000000002"
        StendTBiznesa("tok-2").use { stend ->
            stend.dobavitSchet(JSONObject().put("accountNumber", nomer).put("accountType", "Current")
                .put("status", "NORM").put("balance", JSONObject().put("balance", 0)))
            val kogda = OffsetDateTime.now().minusHours(2).toString()
            // 1001 operations with distinct ids and sums 1 to 1001. The reported count must reach
            // 1001, so the sync has to go through every page the stand hands out by cursor.
            repeat(1001) { i ->
                stend.dobavitOperaciyu(nomer, JSONObject().put("operationId", "op$i").put("operationDate", kogda)
                    .put("typeOfOperation", "Credit").put("accountAmount", "${i + 1}").put("category", "contragentIncome")
                    .put("counterParty", JSONObject().put("name", "Клиент $i")))
            }
            c.getSharedPreferences("dengi_tbiznes", Context.MODE_PRIVATE).edit().putString("adres", stend.adres).commit()
            TBiznes.zapisatToken(c, "tok-2")
            val itog = TBiznes.sinhr(c)
            assertTrue(itog, itog.contains("новых 1001"))
        }
    }

    @Test fun bankiPereklyuchateliISborPushey() {
        Okna.pokazat { RazdelBankov() }
        assertTrue(Okna.est("Нет доступа к уведомлениям"))
        // Switches are found by their toggleable state. Clicking the first one must turn SMS
        // reading off.
        val pereklyuchateli = Okna.uzly().filter { it.config.contains(SemanticsProperties.ToggleableState) }
        pereklyuchateli.first().config[SemanticsActions.OnClick].action!!.invoke()
        Okna.idle()
        assertFalse(Nastroyki.smsVkl(c))
        // Push collection is turned on with a button, and the section must then show that it is
        // collecting.
        Okna.nazhat("Собрать уведомления банков")
        assertTrue(SborPushey.vkl(c))
        assertTrue(Okna.est("Собираю уведомления банков"))
    }

    @Test fun ostatokZadatIPopravit() {
        Okna.pokazat { RazdelOstatkov() }
        // Creates a cash account «Кошелёк» with 1000 entered. Input is in rubles and is stored as
        // 100000 kopecks.
        Okna.nazhat("➕ Счёт")
        Okna.vvesti("Название", "Кошелёк")
        Okna.nazhat("💵 Наличные")
        Okna.vvesti("Сколько сейчас", "1000")
        Okna.nazhat("Записать")
        val k = Karty.vse(c).single()
        assertEquals("nalichnye" to 100000L, k.vid to k.ostatok)
        // The pause places the expense after the moment the balance was set. raschet must then
        // subtract its 30000 kopecks: 100000 − 30000 = 70000.
        Thread.sleep(5)
        baza.dobavit(op("Шаурма", 30000, den = LocalDate.now()))
        assertEquals(70000L, Ostatki.raschet(k, baza.posle(0), Karty.vse(c)))

        // Editing replaces the stored balance: 650 entered becomes 65000 kopecks.
        Okna.nazhat("✏️")
        Okna.vvesti("Сколько сейчас", "650")
        Okna.nazhat("Записать")
        assertEquals(65000L, Karty.vse(c).single().ostatok)
        assertTrue(Okna.est("Остаток записан: Кошелёк"))
    }

    @Test fun kartaKopilkaPodpisatProseyatUdalitSVozvratom() {
        // Three records on card 1234, two purchases and a transfer naming account 7788, hence
        // «…1234 · 3».
        repeat(2) { baza.dobavit(op("Магазин", 10000L + it).copy(karta = "1234")) }
        val perevod = baza.dobavit(op("Перевод на счёт *7788", 100000).copy(karta = "1234"))
        Okna.pokazat { RazdelKart() }
        assertTrue(Okna.est("…1234 · 3"))
        // Signs 7788 as the piggy bank «Отпуск». Sifting the past must then hide the one transfer
        // naming it and count its 100000 kopecks as saved.
        Okna.nazhat("➕ Подписать")
        Okna.vvesti("Номер", "7788")
        Okna.vvesti("Название", "Отпуск")
        Okna.nazhat("🐷 копилка")
        Okna.nazhat("Сохранить")
        assertEquals("kopilka", Karty.vse(c).single { it.nomer == "7788" }.rol)
        Okna.nazhat("Просеять прошлое")
        Okna.dozhdatsya("Изменено прошлых записей: 1")
        assertEquals("skryto", baza.odna(perevod)?.sostoyanie)
        assertEquals(100000L, Kopilki.vse(c).single { it.imya == "Отпуск" }.nakopleno)

        // Deleting the signed account after confirmation returns the hidden transfer to the feed,
        // empties the piggy bank and removes the 7788 entry.
        Okna.nazhat("✕")
        Okna.nazhat("Да, ✕")
        assertTrue(Okna.est("Вернул в ленту: 1"))
        assertEquals("ok", baza.odna(perevod)?.sostoyanie)
        assertEquals(0L, Kopilki.vse(c).single { it.imya == "Отпуск" }.nakopleno)
        assertTrue(Karty.vse(c).none { it.nomer == "7788" })
    }
}

/**
 * Хранилище ключей «AndroidKeyStore» для тестов: Robolectric его не даёт, а Shifr шифрует токен
 * ключом оттуда. Ключи AES живут в памяти процесса.
 */
object FalshivoeHranilishche {
    /**
     * Shared by Hranilishche and Generator, so a key made by the generator is found by alias
     * through the keystore.
     */
    private val klyuchi = HashMap<String, SecretKey>()

    fun postavit() {
        // Returns early once the name is registered, so several tests can call postavit in one
        // process.
        if (Security.getProvider("AndroidKeyStore") != null) return
        // Maps the AndroidKeyStore keystore type and AES key generation to the classes below by
        // class name; the JCA instantiates them on getInstance.
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "тест") {
            init {
                put("KeyStore.AndroidKeyStore", Hranilishche::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    /**
     * Keeps secret keys only. Certificate queries return null or false, and store, load,
     * certificate entries and byte-array entries do nothing.
     */
    class Hranilishche : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = klyuchi[alias]
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            klyuchi[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        /**
         * Casts to SecretKey, so any other key type fails with ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            klyuchi[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = Unit
        override fun engineDeleteEntry(alias: String) { klyuchi.remove(alias) }
        /**
         * Enumerates a copy of the alias set, so later map changes do not affect the enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(klyuchi.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in klyuchi
        override fun engineSize() = klyuchi.size
        override fun engineIsKeyEntry(alias: String) = alias in klyuchi
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Takes the alias from the KeyGenParameterSpec; any other spec type fails the cast.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as android.security.keystore.KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Creates a 256-bit AES key with SunJCE and stores it under the alias from the last
         * spec-based engineInit, which lets the keystore return it later.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { klyuchi[alias] = it }
    }
}
