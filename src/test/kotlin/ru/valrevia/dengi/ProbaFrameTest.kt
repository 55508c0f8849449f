package ru.valrevia.dengi

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProbaFrameTest {
    @get:Rule val pravilo = createEmptyComposeRule()
    private fun p(imya: String, dlinnyy: Boolean, hin: Boolean) {
        val t = if (dlinnyy) (1..40).joinToString("\n") { "строка номер $it журнала" } else "коротко"
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            AlertDialog(onDismissRequest = {}, confirmButton = { TextButton({}) { Text("OK") } },
                text = { OutlinedTextField(t, {}, readOnly = true,
                    modifier = if (hin) Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 360.dp) else Modifier.fillMaxWidth()) })
        }
        try { pravilo.waitForIdle(); println("OK $imya") } catch (e: Throwable) { println("LOOP $imya") }
    }
    @Test fun a() = p("dlin+hin", true, true)
    @Test fun b() = p("korot+hin", false, true)
    @Test fun c() = p("dlin", true, false)
}
