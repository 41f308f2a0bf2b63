/*
 * Tests home's ticket, problem-report and referral screens through MainActivity against the stub's
 * agent 01000000006. Each test restarts the stub and stores English, then home signs in through
 * the login screen and waits for the tickets entry before running the body. The tests submit
 * forms, see the server's field errors show under their fields, then correct the input and check
 * the refreshed lists and counts. tap and see poll the Compose tree by text for up to 10 s.
 */
package com.nordafen.agent

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Tickets, the problem report and referrals, from home, against the stub's agent 01000000006. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class TicketsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tx = Tx(false)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun stub() {
        Stub.restart()
        Store(context).arabic = false
    }

    @Test fun ticketOpenedInTheAppIsListedByTheNextLoad() = home {
        tap(tx.newComplaint)
        tap("Other")
        // "Other" needs a text: the server's field error shows under it.
        tap(tx.send)
        see("Describe the problem")
        compose.onNodeWithText(tx.complaintComment).performTextInput("The scanner at the hub is broken")
        // The second send carries the description, so the stub saves the ticket instead of
        // returning the field error.
        tap(tx.send)
        // Saved: the list screen loads the tickets again and lists the new one.
        see(tx.myTickets)
        see("The scanner at the hub is broken")
        see("Open")
    }

    @Test fun problemReportReachesTheStubAndItsAnswerRings() = home {
        tap(tx.problemButton)
        tap("A problem with the app")
        compose.onNodeWithText(tx.problemNote).performTextInput("It closes on start")
        tap(tx.send)
        see("We got the problem and will answer soon")
        // Back refreshes home, and the stub answers the report by then.
        compose.onAllNodes(hasText(tx.back) and hasClickAction()).onLast().performClick()
        // Fetches home once more straight from the API and blocks the test thread until it
        // returns.
        runBlocking { Api.me(Store(context).token!!, false) }
        // The chat's unread check rings the answer, once.
        runBlocking { DaChat.unread(context); DaChat.unread(context) }
        val answer = tx.problemSolution("We called the hub; it is solved today. Call us if it goes on.")
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // Notifications are matched by their text extra against the answer formatted for display.
        assertEquals(1, shown.count { it.extras.getCharSequence("android.text").toString() == answer })
    }

    @Test fun referralIsAddedAndCountsChange() = home {
        tap(tx.referButton)
        // The counts before the new referral: 2 referred, 1 working.
        see("You referred 2; 1 of them work")
        // Field errors from the server show under their fields.
        tap("Send")
        see("Type your friend's name")
        compose.onNodeWithText("Friend's name").performTextInput("Tamer Adel")
        compose.onNodeWithText("Friend's mobile").performTextInput("0101234567")
        tap("Send")
        // A ten-digit number is refused by the eleven-digit rule.
        see("The mobile number must be 11 digits starting with 01")
        // Clears the field first; otherwise the new digits would be added to the rejected ones.
        compose.onNodeWithText("Friend's mobile").performTextClearance()
        compose.onNodeWithText("Friend's mobile").performTextInput("01012345678")
        tap(tx.choose)
        tap("Giza")
        tap("Send")
        see("We got your referral, thanks")
        // The referred count goes from 2 to 3 while the working count stays at 1.
        see("You referred 3; 1 of them work")
        see("Tamer Adel")
    }

    /** Signs the stub's loans-and-numbers agent in and waits for home. */
    private fun home(body: () -> Unit) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            compose.onNodeWithText(tx.mobile).performTextInput("01000000006")
            tap(tx.signIn)
            // The tickets entry showing is the sign that sign-in is done and home has loaded.
            see(tx.myTickets)
            body()
        }
    }

    private fun see(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        see(text)
        // When several clickable nodes share the text, the first one is clicked; scroll failures
        // outside scrollable containers are ignored.
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }
}
