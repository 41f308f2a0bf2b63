package com.nordafen.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.nordafen.Stub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class HomeLookTmp {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun look() {
        for (m in listOf("01000000001", "01000000004", "01000000005", "01000000006", "01000000007")) {
            Stub.restart()
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                compose.onNode(hasSetTextAction()).performTextInput(m)
                compose.onNodeWithText(Tx(true).signIn).performClick()
                compose.waitUntil(20_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().any { n -> n.config[SemanticsProperties.Text].any { it.text == Tx(true).homeTab } } }
                val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
                File("/tmp/home-$m.txt").writeText(texts.joinToString("\n"))
                s.onActivity { a ->
                    val v = a.window.decorView
                    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(b))
                    File("/tmp/home-$m.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                Store(a()).signOut()
            }
        }
    }
    private fun a() = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
}
