/*
 * Renders one tappable category row in a lazy list: a KruzhokKategorii marker, the category name,
 * its sum with an optional monthly limit, and its percentage of the total, with a progress bar of
 * that share below. Every row is handed the same expanded-key state, and tapping a row toggles
 * that state.
 */
package ru.valrevia.dengi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ItemCategoryContent(key: String, raskryta: MutableState<String?>, sum: Long, total: Long, kat: String, limity: Map<String, Long>, dohod: Boolean) {
 Column(modifier = Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).clickable {
  // All rows share one state that holds a single key, so at most one row is expanded; tapping the
  // expanded row again sets it back to null.
  raskryta.value = if (raskryta.value == key) null else key
 }.padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
  Row(verticalAlignment = Alignment.CenterVertically) {
   KruzhokKategorii(kat, 34)
   Spacer(Modifier.width(10.dp))
   Text(kat, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
   val lim = limity[kat]
   // The limit suffix appears only on expense rows whose category has a limit.
   val limt = if (lim != null && !dohod) " / ${Summa.tekst(lim)}" else ""
   Text(Summa.tekst(sum) + limt, fontWeight = FontWeight.Bold, style = CIFRY)
   // Multiplying before dividing keeps integer precision, so a sum of 333 out of a total of 1000
   // shows 33%.
   Text("  ${(sum*100/total)}%", color = OazisCveta.seryy, fontSize = 12.sp, style = CIFRY) } // konec stroki s tekstom
  // The bar uses the same ratio as a float, so 333/1000 fills about a third; the 44 dp start
  // padding matches the 34 passed to KruzhokKategorii plus the 10 dp spacer.
  LinearProgressIndicator(progress = { sum.toFloat()/total }, color = CvetKategorii(kat), trackColor = OazisCveta.svetlyyFon, drawStopIndicator = {}, modifier = Modifier.fillMaxWidth().padding(start = 44.dp, top = 6.dp).height(6.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(50)))
  } }
