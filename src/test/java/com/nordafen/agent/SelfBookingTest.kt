package com.nordafen.agent

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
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
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Self booking against the stub's applicant 01000000007 (an open booking at the place step; on the
 * first bookable day the midday window is full).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SelfBookingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tx = Tx(false)
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun stub() {
        Stub.restart()
        Store(context).arabic = false
    }

    @Test fun placeOffersAndDayBookTheInterview() = signedIn {
        tap(tx.selfPickPlace)
        tap("Cairo")
        tap("Maadi")
        tap("Car")
        tap("Save and go on")
        // The offers of Cairo, each with its zone; the first, Maadi hub, is picked.
        see("Maadi hub · Maadi · Car", substring = true)
        tap("Pick")
        // The first bookable day: its full window can't be chosen, so nothing can be sent.
        val day = firstDay()
        tap(String.format(Locale.ROOT, "%02d/%02d/%04d", day.dayOfMonth, day.monthValue, day.year), substring = true)
        val full = compose.onAllNodes(hasText("Midday (12–4) · ${tx.selfFull}") and hasClickAction()).onFirst()
        full.assertIsNotEnabled()
        compose.onNodeWithText("Book").assertIsNotEnabled()
        tap("Morning (9–12)")
        compose.onNodeWithText("Book").assertIsEnabled()
        tap("Book")
        // Home, with the interview booked.
        see("— Morning (9–12)", substring = true)
        assertTrue(compose.onAllNodes(hasText(tx.selfBookTitle)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aPlaceWithoutOffersSendsInterest() = signedIn {
        tap(tx.selfPickPlace)
        tap("Alexandria")
        tap("Smouha")
        tap("Car")
        tap("Save and go on")
        // No job is on offer there: the applicant notes his interest, which the stub keeps.
        see(tx.selfNoOffer)
        tap(tx.selfInterest)
        see("We will call you as soon as a place opens")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(tx.selfInterest)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aBookingNoLongerOpenReturnsHome() = signedIn {
        // The booking is finished from another session while home still offers its first step.
        val token = Store(context).token!!
        Api.selfSavePlace(token, mapOf("governorate" to "cairo", "area" to "maadi", "vehicle_type" to "car"), false)
        Api.selfPick(token, 71, false)
        Api.selfBook(token, firstDay().toString(), "morning", false)
        tap(tx.selfPickPlace)
        // The place step answers that no booking is open: the app goes back to the fresh home.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(tx.selfPlaceTitle)).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText(tx.selfPickPlace)).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText(tx.signOut)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** The stub's first bookable day: tomorrow in Cairo, Fridays skipped. */
    private fun firstDay(): LocalDate {
        var d = LocalDate.now(ZoneId.of("Africa/Cairo")).plusDays(1)
        if (d.dayOfWeek == DayOfWeek.FRIDAY) d = d.plusDays(1)
        return d
    }

    /** Signs the applicant in through the login screen; home shows the booking's first step. */
    private fun signedIn(body: () -> Unit) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            compose.onNodeWithText(tx.mobile).performTextInput("01000000007")
            tap(tx.signIn)
            see(tx.selfPickPlace)
            body()
        }
    }

    private fun see(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String, substring: Boolean = false) {
        see(text, substring)
        val node = compose.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
