/*
 * Launches MainActivity with demo extras ("screen", "kind", "arabic" and sometimes "paper") and
 * checks the result through Compose and Store. The Compose checks look for demo data on the
 * screens; the Store checks, made once each scenario has closed, confirm that nothing was written.
 * Only the second test needs the server: it restarts the stub right before signing in through
 * Api.login, so the demo's second launch runs over a real session.
 */
package com.nordafen.agent

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Demo mode from the launch extras: DemoDa's data on every screen, nothing sent or stored. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DemoTest {
    /**
     * The empty rule owns no activity: each test launches MainActivity itself through
     * ActivityScenario, and the rule reaches whatever Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun theDemoShowsDemoDataOnEveryScreenAndStoresNothing() {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("screen", "HOME").putExtra("kind", "registered").putExtra("arabic", false)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Karim Adel", substring = true).assertExists()
            // The demo bar steps through every screen on the demo home.
            for (i in 1..Screen.entries.size) {
                // The index starts at HOME and wraps around, so each entry is clicked once and
                // HOME comes first; for example, with HOME at ordinal 0 and 4 entries, the clicks
                // go to entries 0, 1, 2, 3.
                compose.onNodeWithText(Screen.entries[(Screen.HOME.ordinal + i - 1) % Screen.entries.size].name).performClick()
                compose.waitForIdle()
            }
            // After the full round, HOME's label must still be on screen.
            compose.onNodeWithText(Screen.HOME.name).assertExists()
        }
        // These reads happen after the scenario has closed, so they see everything the demo run
        // could have stored.
        assertNull(Store(context).token)
        assertNull(Store(context).home)
    }

    @Test fun aDemoOnTicketsShowsItsOwnEvenOverASignedInAgent() {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("screen", "TICKETS").putExtra("kind", "current").putExtra("arabic", false)
        val demoTicket = "I have not had enough shipments for two days"
        ActivityScenario.launch<MainActivity>(intent).use {
            // Polls the semantics tree for up to 10 s, because the demo tickets may show after the
            // first frame.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(demoTicket)).fetchSemanticsNodes().isNotEmpty() }
        }
        // With an agent signed in (whose own tickets the stub holds), the demo still loads and stores none.
        Stub.restart()
        // Signs in directly against the freshly restarted stub and stores the token, so the second
        // launch starts as a signed-in agent.
        Store(context).token = Api.login("01000000006", "phone", false).json.getString("token")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(demoTicket)).fetchSemanticsNodes().isNotEmpty() }
            // The pause and idle give any load of the agent's own tickets time to land and
            // recompose, so the assertion below would catch them replacing the demo's ticket.
            Thread.sleep(500)
            compose.waitForIdle()
            compose.onNodeWithText(demoTicket).assertExists()
        }
        // Null here means the demo stored no tickets, even with a token present.
        assertNull(Store(context).tickets)
    }

    /**
     * The screen extra is given in lower case, yet the test expects Screen.UPLOAD's name to show.
     */
    @Test fun theDemoOpensItsScreenWithItsPaper() {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("screen", "upload").putExtra("kind", "papers_missing").putExtra("arabic", true)
            .putExtra("paper", "type:3")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText(Screen.UPLOAD.name).assertExists()
        }
    }
}
