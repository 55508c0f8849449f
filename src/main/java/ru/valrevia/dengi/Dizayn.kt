/*
 * Reusable Compose pieces and colour helpers. A Nastroenie value picks the gradient for Shapka,
 * and Pilyulya and PoloskaNaShapke draw in white on top of that gradient. Kolco draws a ring of
 * coloured shares, and CvetKategorii gives each category the colour used by KruzhokKategorii. The
 * remaining pieces are tiles, action buttons, a horizontal list of Karta balances, day headers and
 * a date chooser. The colour tables are module-level values, and OazisCveta and Tema are read at
 * composition. Plitka and KnopkaDeystviya are RowScope extensions because they use weight, so they
 * can only be called inside a Row.
 */
package ru.valrevia.dengi

import android.app.DatePickerDialog
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Rounds kopecks to whole rubles, result still in kopecks
fun rubli(kop: Long): Long = Math.round(kop / 100.0) * 100

/**
 * The "tnum" OpenType feature turns on tabular figures, so every digit has the same width and
 * amounts line up from row to row; every amount text below uses this style.
 */
val CIFRY = TextStyle(fontFeatureSettings = "tnum")

/**
 * Each gradient has three stops, and Shapka also uses index 1 as the shadow colour, so every list
 * needs at least two entries.
 */
private val SHAPKA_HOROSHO = listOf(Color(0xFF0B6E57), Color(0xFF16A07B), Color(0xFF3CC79A))
private val SHAPKA_OSTOROZHNO = listOf(Color(0xFF9A5B0B), Color(0xFFC98512), Color(0xFFE8AE3A))
private val SHAPKA_PLOHO = listOf(Color(0xFF8E1C1C), Color(0xFFC0392B), Color(0xFFE5675A))
private val SHAPKA_NEYASNO = listOf(Color(0xFF2F3E46), Color(0xFF52676F), Color(0xFF7A9098))

@Composable
fun Shapka(n: Nastroenie, soderzhimoe: @Composable ColumnScope.() -> Unit) {
    // This when over the enum has no else branch, so adding a Nastroenie value will not compile
    // until a gradient is added here.
    val grad = when (n) {
        Nastroenie.HOROSHO -> SHAPKA_HOROSHO
        Nastroenie.OSTOROZHNO -> SHAPKA_OSTOROZHNO
        Nastroenie.PLOHO -> SHAPKA_PLOHO
        Nastroenie.NEYASNO -> SHAPKA_NEYASNO
    }
    // The shadow comes before the clip on purpose: clipping first would cut the shadow off. Both
    // use the same 28-dp corner so their outlines match.
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(28.dp), ambientColor = grad[1], spotColor = grad[1])
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(grad))
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The circle centres sit at or beyond the box edges, so after the clip only partial
            // discs show in two corners. In a 360-wide box the first has radius 151.2 and its
            // centre at x 342, just above the top.
            drawCircle(Color.White.copy(alpha = 0.10f), radius = size.width * 0.42f, center = Offset(size.width * 0.95f, -size.height * 0.05f))
            drawCircle(Color.White.copy(alpha = 0.06f), radius = size.width * 0.3f, center = Offset(size.width * 0.05f, size.height * 1.05f))
        }
        // The caller's lambda becomes this padded Column's content, so its ColumnScope receiver is
        // this column.
        Column(Modifier.padding(horizontal = 22.dp, vertical = 20.dp), content = soderzhimoe)
    }
}

val Belyy = Color.White
val BelyySlabyy = Color.White.copy(alpha = 0.78f)

@Composable
fun Pilyulya(tekst: String, onClick: (() -> Unit)? = null) {
    // RoundedCornerShape(50) means 50 percent corners, which gives fully round ends. The chain is
    // built in a var so that clickable is added only when onClick is given.
    var mod = Modifier
        .clip(RoundedCornerShape(50))
        .background(Color.White.copy(alpha = 0.18f))
    // clickable comes after clip and before padding, so the ripple fills the whole rounded pill,
    // padding included.
    if (onClick != null) mod = mod.clickable { onClick() }
    Box(mod.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(tekst, color = Belyy, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
fun PoloskaNaShapke(dolya: Float, podpis: String) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Box(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.22f))
        ) {
            Box(
                Modifier.fillMaxWidth(dolya.coerceIn(0f, 1f)).fillMaxHeight()
                    .clip(RoundedCornerShape(50)).background(Belyy)
            )
        }
        Text(podpis, color = BelyySlabyy, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * This palette is used for names missing from ZAKREPLENO. CvetKategorii masks the hash with
 * 0x7fffffff to drop the sign bit, so the modulo is never negative. For example, a hash of 25
 * gives 25 % 12 = 1, which is the second entry. The same name always gets the same colour.
 */
private val PALITRA = listOf(
    0xFF16A07B, 0xFF3B82F6, 0xFFF59E0B, 0xFFEF4444, 0xFF8B5CF6, 0xFFEC4899,
    0xFF14B8A6, 0xFFF97316, 0xFF6366F1, 0xFF84CC16, 0xFF06B6D4, 0xFFA855F7
).map { Color(it) }

/**
 * Keys must match category strings exactly, including case and spaces. Several categories
 * deliberately share a colour.
 */
private val ZAKREPLENO = mapOf(
    "Продукты" to Color(0xFF16A07B),
    "Кафе и доставка" to Color(0xFFF97316),
    "Транспорт" to Color(0xFFF59E0B),
    "Авто" to Color(0xFF3B82F6),
    "Дом и ЖКХ" to Color(0xFF6366F1),
    "Переводы людям" to Color(0xFF8B5CF6),
    "Здоровье" to Color(0xFFEF4444),
    "Маркетплейсы" to Color(0xFFEC4899),
    "Связь и интернет" to Color(0xFF06B6D4),
    "Кредиты и долги" to Color(0xFF64748B),
    "Налоги и сборы" to Color(0xFF475569),
    "Развлечения" to Color(0xFFA855F7),
    "Зарплата" to Color(0xFF16A07B),
    "Доход от ИП" to Color(0xFF0EA5E9),
    "Аренда собственнику" to Color(0xFF6366F1),
    "Прочее" to Color(0xFF94A3B8)
)

// Fixed colour for known categories, otherwise a stable pick from the palette by name hash
fun CvetKategorii(kat: String): Color = ZAKREPLENO[kat] ?: PALITRA[(kat.hashCode() and 0x7fffffff) % PALITRA.size]

@Composable
fun KruzhokKategorii(kat: String, razmer: Int = 42) {
    val cvet = CvetKategorii(kat)
    Box(
        Modifier.size(razmer.dp).clip(CircleShape)
            .background(cvet.copy(alpha = if (Tema.temnaya) 0.28f else 0.14f)),
        contentAlignment = Alignment.Center
    ) { Text(Kategorii.emoji(kat), fontSize = (razmer * 0.48f).sp) }
}

@Composable
fun Kolco(doli: List<Pair<Color, Long>>, centr: String, podpis: String, razmer: Int = 168) {
    // The total is floored at 1 so the division below never divides by zero. An empty or all-zero
    // list leaves only the background ring.
    val vsego = doli.sumOf { it.second }.coerceAtLeast(1L).toFloat()
    val fon = OazisCveta.svetlyyFon
    Box(Modifier.size(razmer.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize().padding(8.dp)) {
            // Stroke is centred on the path, so the arc box is inset by half the thickness to keep
            // the ring inside the canvas. With the default size, the 152-dp canvas gives a
            // thickness of 21.28, a box of 130.72 and an offset of 10.64.
            val tolshina = size.minDimension * 0.14f
            val r = Size(size.width - tolshina, size.height - tolshina)
            val smesch = Offset(tolshina / 2, tolshina / 2)
            drawArc(fon, 0f, 360f, false, topLeft = smesch, size = r, style = Stroke(width = tolshina))
            // Segments start at the top, with a small gap between neighbours
            var ugol = -90f
            doli.filter { it.second > 0 }.forEach { (cvet, summa) ->
                val dlina = summa * 360f / vsego
                // Each segment starts 1° late and is 2° short, leaving a 2° gap. Shares 300 and
                // 100 give sweeps from -89 of 268° and from 181 of 88°. The 0.5° floor keeps tiny
                // shares visible, and Butt caps stop rounded ends from covering the gaps.
                drawArc(cvet, ugol + 1f, (dlina - 2f).coerceAtLeast(0.5f), false, topLeft = smesch, size = r, style = Stroke(width = tolshina, cap = StrokeCap.Butt))
                ugol += dlina
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Centre text longer than 9 characters drops to 15 sp so it still fits on its single
            // line.
            Text(centr, color = OazisCveta.tekst, fontSize = if (centr.length > 9) 15.sp else 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = CIFRY)
            Text(podpis, color = OazisCveta.seryy, fontSize = 12.sp)
        }
    }
}

/**
 * The vid string picks a two-stop gradient. "kopilka" and "nakop" share one, and any unknown
 * string falls to the last pair.
 */
internal fun gradientScheta(vid: String): List<Color> = when (vid) {
    "schet_ip" -> listOf(Color(0xFF3730A3), Color(0xFF6D28D9))
    "nalichnye" -> listOf(Color(0xFF14532D), Color(0xFF15803D))
    "kreditka" -> listOf(Color(0xFF7F1D1D), Color(0xFFB91C1C))
    "kopilka", "nakop" -> listOf(Color(0xFF1E3A8A), Color(0xFF2563EB))
    else -> listOf(Color(0xFF0F172A), Color(0xFF334155))
}

@Composable
fun RowScope.Plitka(nazvanie: String, summa: String, cvet: Color) {
    // weight(1f) makes sibling tiles split the row's width equally.
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(OazisCveta.karta)
            .padding(horizontal = 12.dp, vertical = 12.dp)
    ) {
        Text(nazvanie, color = OazisCveta.seryy, fontSize = 12.sp)
        // A long amount is cut with an ellipsis rather than widening the tile.
        Text(summa, color = cvet, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = CIFRY)
    }
}

@Composable
fun RowScope.KnopkaDeystviya(emoji: String, podpis: String, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).clickable { onClick() }.padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(52.dp).shadow(3.dp, CircleShape).clip(CircleShape).background(OazisCveta.karta),
            contentAlignment = Alignment.Center
        ) { Text(emoji, fontSize = 22.sp) }
        Text(podpis, color = OazisCveta.tekst, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
fun LentaSchetov(scheta: List<Pair<Karta, Long>>, otkryt: () -> Unit) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Lazy list keys must be unique, so two cards with the same nomer are not allowed. Every
        // card calls the same otkryt with no argument, so a tap does not report which card was
        // chosen.
        items(scheta, key = { it.first.nomer }) { (karta, ostatok) ->
            Column(
                Modifier.clip(RoundedCornerShape(18.dp)).background(OazisCveta.karta).clickable(onClick = otkryt)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Text(karta.nomer.toString(), color = OazisCveta.seryy, fontSize = 12.sp)
                Text(Summa.tekst(ostatok), color = OazisCveta.tekst, fontSize = 16.sp, fontWeight = FontWeight.Bold, style = CIFRY)
            }
        }
        // The arrow item is always added after the cards, even when scheta is empty.
        item {
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(OazisCveta.karta).clickable(onClick = otkryt),
                contentAlignment = Alignment.Center
            ) { Text("→", color = OazisCveta.tekst, fontSize = 18.sp) }
        }
    }
}

@Composable
fun ZagolovokDnya(den: String, summa: Long) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 18.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(den.uppercase(), color = OazisCveta.seryy, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(1f))
        // The prefix is the typographic minus sign, not a hyphen. Zero or negative sums show no
        // amount at all.
        if (summa > 0) Text("−" + Summa.tekst(summa), color = OazisCveta.seryy, fontSize = 13.sp, style = CIFRY)
    }
}

@Composable
fun Podlozhka(soderzhimoe: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(OazisCveta.karta)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        content = soderzhimoe
    )
}

@Composable
fun VyborDnya(den: LocalDate, modifier: Modifier = Modifier, vybrat: (LocalDate) -> Unit) {
    // DatePickerDialog is an Android dialog outside Compose, so it needs the Context captured
    // here.
    val kontekst = LocalContext.current
    // Today is re-read on each recomposition using the device's default time zone.
    val segodnya = LocalDate.now()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        FilterChip(
            selected = den == segodnya,
            onClick = { vybrat(segodnya) },
            label = { Text("Сегодня") }
        )

        FilterChip(
            selected = den == segodnya.minusDays(1),
            onClick = { vybrat(segodnya.minusDays(1)) },
            label = { Text("Вчера") }
        )

        // drugoy is true for any date other than today or yesterday, including future dates.
        val drugoy = den != segodnya && den != segodnya.minusDays(1)
        FilterChip(
            selected = drugoy,
            onClick = {
                val d = DatePickerDialog(kontekst, { _, god, mes, chislo -> vybrat(LocalDate.of(god, mes + 1, chislo)) }, den.year, den.monthValue - 1, den.dayOfMonth)
                d.datePicker.maxDate = System.currentTimeMillis() + 366L * 24 * 3600 * 1000
                d.show()
            },
            label = {
                if (drugoy) Text("📅 " + den.format(DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))))
                else Text("📅 Другой день")
            }
        )
    }
}
