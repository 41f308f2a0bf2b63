/*
 * Robolectric tests that launch MainActivity against the stub's update host and follow the app's
 * self-update from check to install session or failure. Each test first sets the stub's behaviour
 * through mode(). It then waits on the shared Updates.state flow, checks the Compose screen, and
 * reads back the problem reports the app posted to the stub. Stub.restart() runs before each test.
 */
package com.nordafen.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import com.nordafen.agent.MainActivity
import com.nordafen.agent.Tx
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Self-update against the stub's update host (release 364 over the installed 363). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tx = UpdateTx(true)

    @Before fun stub() = Stub.restart()

    /**
     * Posts the pairs as one JSON object; for example, mode("forced" to true, "grace_minutes" to
     * 0) sends {"forced":true,"grace_minutes":0}.
     */
    private fun mode(vararg pairs: Pair<String, Any>): JSONObject = post("/api/update/da/mode", JSONObject(mapOf(*pairs)))

    /**
     * A null body leaves the connection a plain GET. Reading inputStream throws on an error
     * status, so a failing stub call fails the test at once.
     */
    private fun post(path: String, body: JSONObject?): JSONObject {
        val c = URL("https://updates.example$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * Copies the JSONArray into a Kotlin list, because JSONArray offers only index access.
     */
    private fun reports(): List<JSONObject> = post("/api/update/da/problems", null).getJSONArray("reports")
        .let { a -> List(a.length()) { a.getJSONObject(it) } }

    // The app sends each report on a thread of its own, so it may land after the state changed.
    private fun reported(what: (JSONObject) -> Boolean) = compose.waitUntil(10_000) { reports().any(what) }

    /**
     * Polls the singleton state rather than the UI, so the waits hold even before the screen
     * recomposes.
     */
    private fun waitFor(what: (Updates.State) -> Boolean) =
        compose.waitUntil(20_000) { what(Updates.state.value) }

    @Test fun aNewerBuildGoesFromTheBannerToTheInstallSession() {
        // The installed app carries the key the stub signs its update with.
        Stub.signApp(context)
        val pm = shadowOf(context.packageManager)
        // Robolectric keeps sessions in each PackageInstaller object, which the package manager makes on
        // first use without a lock: make it here, before the app's install thread can make a second one.
        val installer = context.packageManager.packageInstaller
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor { it.phase == Updates.Phase.READY }
            compose.onNodeWithText(tx.bannerTitle).assertExists()
            reported { it.optString("step") == "downloaded" }
            // A check that fails, the server being down, leaves the downloaded update to install.
            Stub.stop()
            // The check runs while the host is down; the steps after it need the already
            // downloaded update to survive that failure.
            Updates.checkNow(context)
            // The host is back before the install, so the later "installing" report can reach it.
            Stub.restart()
            // Installs not allowed yet: the guide opens with the setting; allowed, the return installs.
            compose.onNodeWithText(tx.updateNow).performClick()
            compose.onNodeWithText(tx.guideTitle).assertExists()
            pm.setCanRequestPackageInstalls(true)
            // Going down to STARTED and back up to RESUMED pauses and resumes the activity, as a
            // return from the settings screen would.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            // The app opens its session on the same PackageInstaller made above, so the session
            // shows up here.
            compose.waitUntil(20_000) { installer.allSessions.isNotEmpty() }
            assertEquals(Updates.Phase.INSTALLING, Updates.state.value.phase)
        }
        // Checked after the scenario closes, because the report thread may still be running.
        reported { it.optString("step") == "installing" }
    }

    @Test fun anUpdateSignedWithAnotherKeyIsRefused() {
        // The app is signed with a signature other than the one on the stub's update, so the
        // signer check must refuse it.
        Stub.signApp(context, Signature("00ff"))
        ActivityScenario.launch(MainActivity::class.java).use { waitFor { it.phase == Updates.Phase.FAILED } }
        reported { it.optString("reason") == "signing key differs" }
    }

    @Test fun theInstallersConfirmationReachesTheUser() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // A pending-user-action status carrying the confirm intent must lead InstallStatus to
            // start that intent for the user.
            InstallStatus().onReceive(context, Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
            compose.waitForIdle()
            // Casts to Application because shadowOf needs that type to expose nextStartedActivity.
            assertEquals(confirm.action, shadowOf(context as android.app.Application).nextStartedActivity?.action)
        }
    }

    @Test fun aForcedReleaseWithoutGraceBlocksTheApp() {
        mode("forced" to true, "grace_minutes" to 0)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits until a release is known and the check is over, so the screen reflects the
            // forced mode.
            waitFor { it.release != null && it.phase != Updates.Phase.CHECKING }
            compose.onNodeWithText(tx.forcedTitle).assertExists()
            // A missing sign-in button shows that the forced screen covers the whole app.
            compose.onNodeWithText(Tx(true).signIn).assertDoesNotExist()
        }
    }

    @Test fun aCountdownRunsWhileTheGraceLasts() {
        mode("forced" to true, "grace_minutes" to 30)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { it.release != null && it.phase != Updates.Phase.CHECKING }
            // Trimmed and matched as a substring, the fixed part of the countdown label matches
            // whatever time remains.
            compose.onNodeWithText(tx.countdown("").trim(), substring = true).assertExists()
            // During the grace period, sign-in stays reachable under the countdown.
            compose.onNodeWithText(Tx(true).signIn).assertExists()
        }
    }

    @Test fun aBadChecksumFailsAndIsReported() {
        mode("bad_sha" to true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { it.phase == Updates.Phase.FAILED }
            assertEquals(Updates.Problem.BAD_FILE, Updates.state.value.problem)
            compose.onNodeWithText(tx.badFile).assertExists()
        }
        reported { it.optString("reason").contains("checksum") }
    }

    @Test fun a426FromTheAppServerAsksForTheUpdate() {
        // No release is offered at first, so only the later sign-in can bring one.
        mode("none" to true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            assertEquals(null, Updates.state.value.release)
            // Raising min_build to 364 makes, as the test name says, the app server answer sign-in
            // with 426.
            mode("none" to false, "min_build" to 364)
            compose.onNodeWithText(Tx(true).mobile).performTextInput("01000000001")
            compose.onNodeWithText(Tx(true).signIn).performClick()
            waitFor { it.release != null }
            // 364 is the stub's release that sits over the installed 363.
            assertEquals(364, Updates.state.value.release?.build)
        }
    }
}
