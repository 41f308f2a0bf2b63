package com.nordafen.agent

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import com.nordafen.update.UpdateTx
import com.nordafen.update.Updates
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app started as a phone starts it. Also the README's start command: `-Dstart.extras=k=v,…`
 * adds launch extras ("true"/"false" become booleans), the screen's texts are printed and the
 * screenshot is saved to target/start.png. The screen is a phone's, and the installed app carries the
 * key the stub signs its update with, as an installed release does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun stub() {
        Stub.restart()
        Stub.signApp(ApplicationProvider.getApplicationContext())
    }

    @Test fun startShowsTheFirstScreen() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            if (v == "true" || v == "false") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Outside a demo, the start checks for an update: show what it ends with.
            if (!intent.hasExtra("screen")) {
                compose.waitUntil(20_000) { Updates.state.value.phase in setOf(Updates.Phase.READY, Updates.Phase.FAILED) }
            }
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            File("target").mkdirs()
            File("target/start.txt").writeText(texts.joinToString("\n"))
            println("== screen texts:\n" + texts.joinToString("\n"))
            scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== screenshot: target/start.png")
            // Without a stored token the first screen is sign-in, under the offered update.
            if (System.getProperty("start.extras").isNullOrBlank()) {
                assertTrue(texts.contains(Tx(true).signIn))
                assertTrue(texts.contains(UpdateTx(true).updateNow))
            }
        }
    }
}
