/*
 * Signs in an agent through the login screen with the home helper, then drives name correction,
 * loans and my numbers against the restarted stub. Camera and picker results are faked with
 * Robolectric's shadows: the test takes the activity the app started for a result, then delivers a
 * result itself. Photos are small JPEGs made with Bitmap.compress under Robolectric's native
 * graphics mode. Each check waits up to 10 s for a substring of text, and each tap idles Compose
 * before and after the click.
 */
package com.nordafen.agent

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.TypedValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Name correction, loans and my numbers, from home, against the stub's agent 01000000006. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class NameFixLoansTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tx = Tx(false)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun stub() {
        Stub.restart()
        Store(context).arabic = false
    }

    @Test fun nameFixWithAPhotoReachesTheStub() = home { scenario ->
        tap("Name correction")
        // Too short a name keeps the request from going out.
        compose.onNodeWithText(tx.nameFixNew).performTextInput("Ka")
        // Two letters are too short, so the send button stays disabled.
        compose.onAllNodes(hasText(tx.nameFixSend) and hasClickAction()).onFirst().assertIsNotEnabled()
        // performTextInput adds to "Ka", so the field ends up holding "Karim Adel Hassan".
        compose.onNodeWithText(tx.nameFixNew).performTextInput("rim Adel Hassan")
        tap(tx.nameFixPhoto)
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            @Suppress("DEPRECATION")
            val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Writes the photo to the file the app named in EXTRA_OUTPUT, found by the Uri's last
            // path segment inside Photos.captureDir.
            File(Photos.captureDir(a), uri.lastPathSegment!!).outputStream().use { jpeg(it) }
            // The result carries an empty Intent, as a camera that wrote to EXTRA_OUTPUT returns
            // nothing else.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
        see(tx.nameFixPhotoTaken)
        tap(tx.nameFixSend)
        see("Your name correction request was received")
    }

    @Test fun formAskIsSentAndListed() = home { scenario ->
        // While a loan can be asked for, the stub's block reason is JSON null: no reason.
        assertNull(Home.parse(JSONObject(Store(context).home!!)).loans!!.blocked)
        tap("Ask for a loan")
        // Missing answers and an amount over the cap keep the form from being sent.
        see(tx.loansRequired)
        // 5000 is over the cap, which is why tx.loansRequired is still shown after the photo is
        // added.
        compose.onNodeWithText("Amount *").performTextInput("5000")
        tap("Home expenses")
        tap("ID photo *")
        val picked = File(context.cacheDir, "picked.jpg").also { f -> f.outputStream().use { jpeg(it) } }
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // Registering the stream lets the app's contentResolver open the file Uri and read the
            // picked JPEG.
            shadowOf(a.contentResolver).registerInputStream(Uri.fromFile(picked), picked.inputStream())
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        see(tx.nameFixPhotoTaken)
        see(tx.loansRequired)
        // Cleared first, because performTextInput would otherwise append to "5000".
        compose.onNodeWithText("Amount *").performTextClearance()
        compose.onNodeWithText("Amount *").performTextInput("2000")
        tap("Ask")
        see("Your request was received and will be reviewed")
        // The new request must be listed with its amount and status.
        see("2000 · Under review")
    }

    /**
     * A second agent, whose loan form asks for a pay code and a wallet number instead of a photo.
     */
    @Test fun payCodeAskIsSentAndListed() = home("01000000008") {
        tap("Ask for a loan")
        see("Pay code")
        compose.onNodeWithText("Pay code").performTextReplacement("PC-8")
        compose.onNodeWithText("Wallet number").performTextReplacement("01000000008")
        compose.onNodeWithText("Amount").performTextReplacement("1000")
        tap("Ask")
        see("Your request was received and will be reviewed")
        see("1000 · Under review")
    }

    @Test fun numbersLoadForAChosenRange() = home {
        tap("My numbers")
        // Dates are taken in Cairo's zone, so the labels match those the app formats with
        // DateRule.
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        see(DateRule.show(today))
        val from = today.minusDays(6)
        tap("From")
        // Tapping From opens a DatePickerDialog, which Robolectric records as the latest dialog.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker keeps the app's theme, whose accent is the app's maroon.
        val accent = TypedValue().also { picker.context.theme.resolveAttribute(android.R.attr.colorAccent, it, true) }
        assertEquals(context.getColor(R.color.maroon), accent.data)
        // DatePickerDialog months count from zero, so a date in March is passed as 2.
        picker.updateDate(from.year, from.monthValue - 1, from.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        tap("Show")
        // Six days back through today gives a seven-day window, shown as "from – today".
        see(DateRule.show(from) + " – " + DateRule.show(today))
        see("Delivered")
        // Without the server the next window shows the offline note.
        Stub.stop()
        // The stub is stopped just above, so loading this window fails and the offline note must
        // show.
        tap("Today")
        see(tx.problemNeedsInternet)
    }

    /** Signs the stub's loans-and-numbers agent in and waits for home. */
    private fun home(mobile: String = "01000000006", body: (ActivityScenario<MainActivity>) -> Unit) {
        // Types the mobile number, signs in and waits for tx.myTickets as the sign that home has
        // loaded before the body runs.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            compose.onNodeWithText(tx.mobile).performTextInput(mobile)
            tap(tx.signIn)
            see(tx.myTickets)
            body(scenario)
        }
    }

    private fun jpeg(out: java.io.OutputStream) {
        // A 64×48 bitmap compressed at quality 90 is enough for a valid JPEG to send.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
    }

    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        see(text)
        // Idles first so the matched node is the current one and not a node from the last frame.
        compose.waitForIdle()
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
