package com.nordafen.agent

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Paper photos, home location, the work answer and monitoring, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class UploadTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = Store(context)
    private val tx = Tx(false)

    @Before fun start() {
        Stub.restart()
        online(true)
    }

    @After fun signOut() {
        store.signOut()
        Monitoring.evaluate(context)
    }

    @Test fun photoTakenOnUploadReachesTheServerAndChangesThePaper() {
        signIn("01000000001")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The rejected licence's retake button opens the upload at that paper. Clicks go through
            // the semantics action: the update banner may shift the page meanwhile.
            compose.onNodeWithText(tx.retake).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { compose.onAllNodesWithText(tx.step(1, 4)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(tx.camera).performSemanticsAction(SemanticsActions.OnClick)
            scenario.onActivity { activity ->
                // The camera writes its JPEG into the capture file and answers OK.
                val asked = shadowOf(activity).nextStartedActivityForResult
                val output = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                val capture = File(Photos.captureDir(context), output.lastPathSegment!!)
                capture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
            }
            compose.onNodeWithText(tx.next).performSemanticsAction(SemanticsActions.OnClick)
            // Saved, the screen moves on to the next paper.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Vehicle licence").fetchSemanticsNodes().isNotEmpty() }
            // The answer's home is kept first, then the sent photo leaves the queue.
            until { paper("type:3")?.optString("status") == "waiting" && Photos.pending(context) == 0 }
        }
    }

    @Test fun anOfflinePhotoStaysQueuedUntilTheNetworkIsBack() {
        signIn("01000000001")
        online(false)
        ChatCheck.schedule(context) // as the app does at start
        val file = Photos.newCapture(context)
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Photos.enqueue(context, null, file, "vehicle_licence", 1600, 80)
        // Offline nothing goes up, and the background upload waits beside the chat check.
        val sent = LinkedBlockingQueue<Int>()
        Photos.sendSoon(context) { sent.put(it) }
        assertEquals(0, sent.poll(10, TimeUnit.SECONDS))
        assertTrue(context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.service.className == UploadJob::class.java.name })
        assertEquals(1, Photos.pending(context))
        online(true)
        assertEquals(1, Photos.drain(context))
        assertEquals(0, Photos.pending(context))
        assertEquals("waiting", paper("type:4")?.optString("status"))
    }

    @Test fun homeLocationFixIsSentOnceLocationIsOn() {
        // An applicant with every paper in: home asks for the home location.
        signIn("01000000009")
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Home's entry opens the home location screen.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(tx.homeSend).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText(tx.homeSend).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { compose.onAllNodesWithText(tx.homeExplain).fetchSemanticsNodes().isNotEmpty() }
            // Location off: the way to the location switch, nothing sent.
            compose.onNodeWithText(tx.homeSend).performClick()
            compose.onNodeWithText(tx.homeLocOff).assertExists()

            shadowOf(lm).setLocationEnabled(true)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, cairo())
            compose.onNodeWithText(tx.homeSend).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("We got your home location, thanks").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(JSONObject(store.home!!).getJSONObject("home_location").getBoolean("sent"))
        }
    }

    @Test fun workIsAskedAndTheAnswerSaved() {
        signIn("01000000004")
        // The monitoring notice is agreed first, so only the work screen is up.
        store.home = Api.monitoringNotice(store.token!!, false).json.getJSONObject("home").toString()
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun asked() = nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == tx.workQuestion }
        // The check is open all day and today has no answer: the ask is posted.
        WorkAsk().onReceive(context, Intent())
        assertTrue(asked())
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()

        val intent = Intent(context, MainActivity::class.java).putExtra("open_work", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            settled()
            compose.onNodeWithText(tx.worked).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { JSONObject(store.home!!).getJSONObject("work_check").optString("answer") == "yes" }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(tx.worked)).fetchSemanticsNodes().isEmpty() }
        }
        // Answered today: no more asking.
        WorkAsk().onReceive(context, Intent())
        assertTrue(!asked())
    }

    @Test fun agreeingToTheNoticeReachesTheServerAndMonitoringFollowsTheHours() {
        signIn("01000000004")
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, cairo())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settled()
            compose.onNodeWithText(tx.noticeAgree).performClick()
            compose.waitUntil(10_000) { monitoring()?.optBoolean("notice_pending") == false }
            // The server has the answer before the app has read it back: the notice leaves after.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(tx.noticeAgree)).fetchSemanticsNodes().isEmpty() }
            // The location ask that follows is refused: home says what monitoring needs, with the fix.
            answerLocationAsk(scenario, granted = false)
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(tx.monitoringNeedsLocation)).fetchSemanticsNodes().isNotEmpty() }
            // In work hours all day every day, the fix asks again (the phone still shows the ask) and is
            // granted: the note goes and a point reaches the server.
            hours("00:00", "23:59", JSONArray((0..6).toList()))
            shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
            compose.onNodeWithText(tx.monitoringFix).performScrollTo().performClick()
            shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            answerLocationAsk(scenario, granted = true)
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(tx.monitoringNeedsLocation)).fetchSemanticsNodes().isEmpty() }
            until { Api.locations(store.token!!, JSONArray()).json.optLong("total") > 0 }
        }
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun shown() = nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == tx.monitoringNotificationTitle }

        // Work hours all day every day: the notification shows.
        Monitoring.evaluate(context)
        assertTrue(shown())

        // No work day: monitoring stops.
        hours("00:00", "23:59", JSONArray())
        Monitoring.evaluate(context)
        assertTrue(!shown())

        // Within the hours but without the location permission: nothing runs.
        hours("00:00", "23:59", JSONArray((0..6).toList()))
        shadowOf(context as Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Monitoring.evaluate(context)
        assertTrue(!shown())
    }

    /** Answers the app's permission request as the phone's dialog does. */
    private fun answerLocationAsk(scenario: ActivityScenario<MainActivity>, granted: Boolean) = scenario.onActivity { a ->
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { answer }))
    }

    /** Signs in on the stub in English and keeps the token and home, as the app does. */
    private fun signIn(mobile: String) {
        val answer = Api.login(mobile, store.device, false)
        assertTrue(answer.ok)
        store.arabic = false
        store.token = answer.json.getString("token")
        store.home = answer.json.toString()
    }

    /** The app's first /me refresh has replaced the sign-in home (only that one carries the token). */
    private fun settled() = compose.waitUntil(10_000) { !JSONObject(store.home!!).has("token") }

    private fun online(on: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A fresh fix in Cairo. */
    private fun cairo() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 30.0444
        longitude = 31.2357
        accuracy = 8f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** The paper keyed [key] in the stored home. */
    private fun paper(key: String): JSONObject? {
        val papers = JSONObject(store.home!!).getJSONArray("papers")
        return (0 until papers.length()).map { papers.getJSONObject(it) }.firstOrNull { it.optString("key") == key }
    }

    private fun monitoring(): JSONObject? = JSONObject(store.home!!).optJSONObject("monitoring")

    private fun hours(start: String, end: String, days: JSONArray) {
        val home = JSONObject(store.home!!)
        home.getJSONObject("monitoring").put("start", start).put("end", end).put("days", days)
        store.home = home.toString()
    }

    /** Waits up to 10 s for work done on other threads (the photo and location senders). */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(100)
        }
    }
}
