/*
 * Drives the login, PIN, register and working-request screens through small helpers. These find
 * nodes by text, wait up to 10 s for them to appear or disappear, and idle Compose after each
 * input. Each test restarts the stub and sets Store.arabic to false before any launch, so the app
 * starts in English and matches Tx(false). Token and language checks run after a scenario has
 * closed, so they see what the app persisted.
 */
package com.nordafen.agent

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Sign-in, PIN, register, "I already work here", sign out and language, through MainActivity
 * against the stub (01000000001 no PIN, 01000000002 PIN 1234, 01000000003 must set a PIN).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tx = Tx(false)
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store get() = Store(context)

    @Before fun stub() {
        Stub.restart()
        // Set before any launch, so the first screen already uses English.
        store.arabic = false
    }

    @Test fun signInKeepsTheSessionAcrossARestartUntilSignOut() {
        app {
            type(tx.mobile, "01000000001")
            tap(tx.signIn)
            gone(tx.mobile)
        }
        // Tokens the stub issues start with "tok-", so this proves the sign-in went through.
        assertTrue(store.token!!.startsWith("tok-"))
        // A new start goes straight home; signing out returns to the login screen.
        app {
            tap(tx.signOut)
            see(tx.mobile)
        }
        assertNull(store.token)
    }

    @Test fun aPinIsAskedAndAWrongOneRefused() = app {
        type(tx.mobile, "01000000002")
        tap(tx.signIn)
        see(tx.pinEnterTitle)
        see(tx.pinWhatsapp)
        // type replaces the field's text, so the second PIN entry below overwrites "1111" rather
        // than adding to it.
        type(tx.pinField, "1111")
        tap(tx.signIn)
        see("Wrong PIN")
        // Arabic-Indic digits count as the PIN 1234.
        type(tx.pinField, "١٢٣٤")
        tap(tx.signIn)
        gone(tx.pinField)
        assertTrue(store.token != null)
    }

    @Test fun aNewPinMustBeTypedTwiceAlike() = app {
        type(tx.mobile, "01000000003")
        tap(tx.signIn)
        see(tx.pinSetupTitle)
        type(tx.pinField, "1234")
        type(tx.pinAgainField, "1235")
        see(tx.pinMismatch)
        // While the two PIN entries differ, the sign-in button stays disabled.
        button(tx.signIn).assertIsNotEnabled()
        type(tx.pinAgainField, "1234")
        button(tx.signIn).assertIsEnabled()
        tap(tx.signIn)
        gone(tx.pinField)
        assertTrue(store.token != null)
    }

    @Test fun anEmptyOrShortNumberIsNotSent() = app {
        // An empty number, and a four-digit one, both stay on the form with the invalid-number
        // note and store no token.
        tap(tx.signIn)
        see(tx.mobileInvalid)
        type(tx.mobile, "0100")
        tap(tx.signIn)
        see(tx.mobileInvalid)
        assertNull(store.token)
    }

    @Test fun registerShowsTheServersFieldErrorThenRegisters() = app {
        type(tx.mobile, "01000000002")
        tap(tx.register)
        see("Register with Nawras")
        tap("Send and register")
        see(tx.fillRequired)
        tap("Sahm")
        // Ticks the first toggleable node on the register form before sending again.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        tap("Send and register")
        // The number is already registered: the 422 shows under the phone box.
        see("This number is already registered; sign in")
        // The register form's phone field has its own label, distinct from the login screen's
        // tx.mobile.
        type("Mobile number *", "01000000099")
        tap("Send and register")
        gone("Register with Nawras")
        assertTrue(store.token != null)
    }

    @Test fun theWorkingRequestIsSent() = app {
        type(tx.mobile, "01000000088")
        tap(tx.workingButton)
        see("I already work with you")
        type("Name", "Hamdy Saleh")
        tap("Qamar")
        type("Hub", "Maadi")
        tap("Send")
        see("We got your request and will call you soon")
    }

    @Test fun theLanguageIsKeptAcrossARestart() {
        store.arabic = true
        app {
            // The language button is labelled in Arabic here, because the app started in Arabic.
            tap(Tx(true).language)
            see(tx.signIn)
        }
        assertEquals(false, store.arabic)
        // A new launch must open in English again, which shows the choice was kept.
        app { see(tx.welcome) }
    }

    private fun app(body: () -> Unit) {
        // use closes the scenario when the body ends, so a second app call is a fresh start of the
        // activity.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { body() }
    }

    /**
     * Keeps only clickable nodes, so a plain label with the same text is not picked over the
     * button.
     */
    private fun button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun type(label: String, text: String) {
        see(label)
        // Picks the first node carrying the label, which is taken to be the field itself, and
        // replaces its whole text.
        compose.onAllNodes(hasText(label)).onFirst().performTextReplacement(text)
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        see(text)
        val node = button(text)
        // performScrollTo throws when the node has no scrollable parent; that failure is ignored
        // and the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
