/*
 * Drives the supervisor tab through the real MainActivity against the stub server. Each test
 * restarts the stub and stores English, then supervisorTab signs the supervisor in through the
 * login screen, opens the tab, optionally enters a PIN, and runs the test's body. The body clicks
 * and checks the page only by visible text: tap and see poll the Compose tree for up to 10 s each,
 * so server round trips need no explicit waits. Whenever the app opens the camera, takePicture
 * answers it with a small JPEG.
 */
package com.nordafen.agent

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The supervisor tab against the stub's supervisor (01000000005: leads 501 and 502 at interview,
 * 501 missing his driving licence, 503 waiting to confirm; the page PIN not set yet).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class SupervisorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tx = Tx(false)
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun stub() {
        // Resets the stub's data, so row states such as the missing licence and the unset PIN are
        // back to their starting values whatever an earlier test changed.
        Stub.restart()
        // The texts matched below are English literals, so the app must show English before it
        // launches.
        Store(context).arabic = false
    }

    /**
     * Without a pin argument, no PIN exists on the server, so the page opens on the setup form,
     * whose two fields must hold the same value.
     */
    @Test fun pinSetupUnlocksThePage() = supervisorTab {
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Type it again").performTextInput("1234")
        tap("Open")
        see("Page unlocked")
    }

    /**
     * The PIN is set to 1234 on another device before launch and then 1234 is entered here, so the
     * body starts on an unlocked page.
     */
    @Test fun rowActionsReachTheStubAndUpdateThePage() = supervisorTab(pin = "1234") { scenario ->
        // Confirm with a contract photo taken in the dialog.
        tap("Confirm contract")
        tap(tx.camera)
        // Must follow the camera tap: that tap starts the camera for a result, and takePicture
        // reads and answers exactly that started activity.
        takePicture(scenario)
        tap(tx.send)
        see("Contract confirmed")
        see("Confirmed")
        // 501's missing licence from the row's paper button; then he can be signed.
        tap("📷 Driving licence")
        takePicture(scenario)
        see("Paper uploaded")
        tap("Contract photo")
        takePicture(scenario)
        see("✓ Photo taken")
        tap("Signed")
        tap(tx.send)
        see("Recorded as signed")
        tap("No-show")
        tap(tx.send)
        see("Recorded as no-show")
    }

    // Robolectric freezes a dialog holding a text field on screens wider than 320dp (robolectric#8460).
    @Test @Config(qualifiers = "w320dp-h2000dp")
    fun refusedAndNotSignedAskTheirOwnReasons() = supervisorTab(pin = "1234") {
        tap("Refused")
        tap("Has no vehicle")
        tap(tx.send)
        see("Refusal recorded")
        tap("Not signed")
        tap("Another reason")
        // The send button is picked out by its click action from other nodes with the same text;
        // with "Another reason" chosen and the note empty, it stays disabled.
        compose.onNode(hasText(tx.send) and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Note").performTextInput("Wants a day to think")
        tap(tx.send)
        see("Recorded as not signed")
    }

    @Test fun anUnusedPageLocksAndAnActionAsksForThePinAgain() = supervisorTab(pin = "1234") {
        // Moves the stub's clock forward 20 minutes through its supervisor clock call, sent with
        // the token the app stored at sign-in, so the page counts as idle without the test
        // waiting.
        val clock = URL("https://northwind.example/api/da/v1/supervisor/clock").openConnection() as HttpURLConnection
        clock.requestMethod = "POST"; clock.doOutput = true
        clock.setRequestProperty("Authorization", "Bearer " + Store(context).token)
        clock.setRequestProperty("Content-Type", "application/json")
        clock.outputStream.use { it.write("""{"minutes": 20}""".toByteArray()) }
        // Fails here if the stub refuses the clock change, rather than later on a missing lock
        // message.
        check(clock.responseCode == 200)
        tap("No-show")
        tap(tx.send)
        see("The page is locked; enter the PIN")
        see("Open")
    }

    @Test fun theSignUpLinkIsSentOnWhatsAppAndCopied() = supervisorTab(pin = "1234") {
        val url = "https://northwind.example/s/01000000005"
        tap("Send on WhatsApp")
        // Takes the intent that the WhatsApp tap started from Robolectric's record of activities
        // started on the application.
        val sent = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
        tap("Copy")
        see("Copied")
        // The clipboard must hold exactly the link, while the shared text only has to end with it.
        assertEquals(url, context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    /**
     * The PIN is set to 1234 on the server but 9999 is entered, so the body starts with the
     * refusal already showing.
     */
    @Test fun wrongPinShowsItsMessage() = supervisorTab(pin = "9999", set = "1234") {
        see("Wrong PIN")
    }

    /**
     * Signs the supervisor in through the login screen and opens the supervisor tab. With [pin],
     * the page PIN [set] was made on another phone first and [pin] is entered here.
     */
    private fun supervisorTab(pin: String? = null, set: String = "1234", body: (ActivityScenario<MainActivity>) -> Unit) {
        if (pin != null) {
            // Signing in under another device name lets the PIN be set before this launch, so the
            // app finds it already set.
            val token = Api.login("01000000005", "other-phone", false).json.getString("token")
            // The same value goes in twice, as the setup form's two fields would send it.
            Api.supervisorPin(token, set, set, false)
        }
        // use closes the scenario after the body, including when an assertion throws.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            compose.onNodeWithText(tx.mobile).performTextInput("01000000005")
            tap(tx.signIn)
            see(tx.supervisorTab)
            tap(tx.supervisorTab)
            see("Supervisor page")
            if (pin != null) {
                compose.onNodeWithText("PIN").performTextInput(pin)
                tap("Open")
            }
            body(scenario)
        }
    }

    /** Answers the camera the app opened with a small photo in the file it asked for. */
    private fun takePicture(scenario: ActivityScenario<MainActivity>) {
        // Lets the click that opened the camera finish, so its started activity is recorded before
        // it is read.
        compose.waitForIdle()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            @Suppress("DEPRECATION")
            val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The photo is written into the capture folder under the output URI's last path
            // segment, where the app expects its file.
            File(Photos.captureDir(a), uri.lastPathSegment!!).outputStream().use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // Answers OK with an empty intent, so the app takes the photo from the file it named,
            // not from the result data.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
    }

    /**
     * Returns once any node, clickable or not, has exactly this text; waitUntil throws if 10 s
     * pass first.
     */
    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        see(text)
        // When several clickable nodes share the text, the first one in the tree is clicked.
        val node: SemanticsNodeInteraction = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Scrolling fails for nodes outside a scrollable container; the failure is ignored so tap
        // still clicks them.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
