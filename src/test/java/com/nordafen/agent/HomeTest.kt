/*
 * Signs the stub's seed agents in through MainActivity and compares what home shows against the
 * Home the app stored in Store, so the expectations follow the seed data rather than being written
 * out by hand. Other tests change data on the server through Api and wait for the app to show it,
 * or read it back. Notifications and alarms are checked on Robolectric's shadowed
 * NotificationManager and AlarmManager. The stub is restarted before each test, so changes made by
 * one test never reach the next.
 */
package com.nordafen.agent

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home and its notifications, against the stub's seed agents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val tx = Tx(true)
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val omar = "عمر طارق فوزي"

    @Before fun setUp() {
        Stub.restart()
    }

    /**
     * A single check that does not wait; waitFor polls it for up to 20 s.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(20_000) { shown(text) }

    /** Opens the app and signs in with [mobile] as a user would. */
    private fun signIn(mobile: String): ActivityScenario<MainActivity> {
        // The form is filled after the launch; onNode requires exactly one node with a set-text
        // action, so the login screen must have a single text field.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The update banner above may push the form down, so each control is scrolled to first.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput(mobile)
        compose.onNodeWithText(tx.signIn).performScrollTo().performClick()
        return scenario
    }

    /**
     * Throws while Store.home is still null, so call it only after home has shown.
     */
    private fun storedHome() = Home.parse(JSONObject(Store(context).home!!))

    @Test fun homeShowsApplicantInterviewAndPapersAndTheTabsSwitch() {
        signIn("01000000001").use {
            waitFor(tx.hello(omar))
            val home = storedHome()
            val iv = home.interview!!
            // The expected line is built from the stored interview's own fields, in the same
            // format the screen uses.
            assertTrue(shown("${iv.dayName} ${iv.dateLabel} — ${iv.windowLabel}"))
            assertTrue(shown(iv.office!!.lockedText!!))
            // The seed applicant has five papers, and each one's label must appear.
            assertEquals(5, home.papers.size)
            home.papers.forEach { assertTrue(it.label, shown(it.label)) }
            assertTrue(shown("${tx.upload} (${home.toUpload})"))

            compose.onNodeWithText(tx.chatTab).performClick()
            // Waiting for the greeting to disappear proves the tab really switched before
            // switching back.
            compose.waitUntil(20_000) { !shown(tx.hello(omar)) }
            compose.onNodeWithText(tx.homeTab).performClick()
            waitFor(tx.hello(omar))
        }
    }

    @Test fun refreshPicksUpAServerChange() {
        signIn("01000000001").use {
            waitFor(tx.hello(omar))
            // Renames the applicant on the server, not in the app, so only the refresh can bring
            // the new name onto home.
            assertTrue(Api.name(Store(context).token!!, "عمر طارق الجديد", true).ok)
            // The update banner above home can shift the row under a touch, so the tap goes through
            // the button's click action.
            compose.onNodeWithText(tx.refresh).performSemanticsAction(SemanticsActions.OnClick)
            waitFor(tx.hello("عمر طارق الجديد"))
        }
    }

    @Test fun gotItAndSaveNameReachTheServer() {
        // A fresh sign-up without a name, so home asks for it.
        val token = Api.register(mapOf("phone" to "01000000099", "client" to "noon", "consent" to "1"), "other-phone", true)
            .json.getString("token")
        Store(context).token = token
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(tx.nameTitle)
            // The important announcement pops up; its got-it sends the read mark.
            compose.onNode(hasText("تمام") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(20_000) { !shown("قاعدة أمان جديدة") }
            val anns = Api.me(token, true).json.getJSONArray("announcements")
            // The announcement with id 2 must be gone from the server's list, which shows that the
            // read mark arrived.
            assertFalse((0 until anns.length()).any { anns.getJSONObject(it).getLong("id") == 2L })

            // A refused name shows the server's reason and keeps the form.
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("سامح")
            // The save button may enable only after the typed text is taken in, so the test waits
            // for it before clicking.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(tx.nameSave) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(tx.nameSave).performScrollTo().performClick()
            waitFor("اكتب اسمك كامل (اسمين على الأقل)")
            // performTextInput adds to the existing text, so the field now holds both words, which
            // is the name expected below.
            compose.onNode(hasSetTextAction()).performTextInput(" عادل")
            compose.onNodeWithText(tx.nameSave).performScrollTo().performClick()
            waitFor(tx.hello("سامح عادل"))
            // Reads the name back from the server to confirm the save went through, not just the
            // greeting.
            assertEquals("سامح عادل", Api.me(token, true).json.getJSONObject("applicant").getString("name"))
        }
    }

    @Test fun reminderIsScheduledAndPostedAtItsTime() {
        signIn("01000000001").use {
            waitFor(tx.hello(omar))
            val iv = storedHome().interview!!
            val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
            fun texts(key: String) = nm.allNotifications.map { it.extras.getCharSequence(key)?.toString() }
            // The important announcement was notified on sign-in.
            assertTrue(tx.annImportant in texts(Notification.EXTRA_TITLE))

            // The morning reminder: 09:00 Cairo on the interview day.
            val morning = LocalDate.parse(iv.date).atTime(9, 0).atZone(Reminders.CAIRO).toInstant().toEpochMilli()
            val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
            // single fails if no alarm, or more than one, is due exactly at the morning time.
            val alarm = alarms.scheduledAlarms.single { it.triggerAtMs == morning }
            alarms.fireAlarm(alarm)
            // fireAlarm only delivers the alarm; idling the main looper runs the code that posts
            // the notification.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(tx.remindMorning(iv.windowLabel) in texts(Notification.EXTRA_TEXT))
        }
    }

    /**
     * Drives InterviewNotice and Reminders directly with DemoDa's homes, so no sign-in or server
     * is involved.
     */
    @Test fun interviewNoticeComesOnceForANewDateAndOnceForTheLocation() {
        val waiting = Home.parse(DemoDa.home("registered", true))
        val set = Home.parse(DemoDa.home("applicant", true))
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun titles() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() }
        InterviewNotice.reset(context, waiting)
        Reminders.schedule(context, set)
        // Scheduling the same home twice must still post the "interview set" notice only once.
        Reminders.schedule(context, set)
        assertEquals(1, titles().count { it == tx.interviewSetTitle })
        assertFalse(tx.locationArrived in titles())
        // Any non-null locationSentAt, here 1, turns the same interview into one whose location
        // has arrived, which adds its own notice.
        Reminders.schedule(context, set.copy(interview = set.interview!!.copy(locationSentAt = 1L)))
        assertTrue(tx.locationArrived in titles())
    }
}
