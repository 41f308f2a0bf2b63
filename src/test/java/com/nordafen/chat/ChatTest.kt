package com.nordafen.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordafen.Stub
import com.nordafen.agent.Api
import com.nordafen.agent.ChatCheck
import com.nordafen.agent.DaChat
import com.nordafen.agent.DaChatBackend
import com.nordafen.agent.MainActivity
import com.nordafen.agent.Store
import com.nordafen.agent.Tx
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The chat with the DA team against the stub's agent 01000000006, in English. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp")
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val tx = Tx(false)
    private val chat = ChatTx(false)
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(context)

    @Before fun stub() {
        Stub.restart()
        // DaChat keeps its client for the process, bound to the first test's application.
        DaChat::class.java.getDeclaredField("http").apply { isAccessible = true }.set(DaChat, null)
        val answer = Api.login("01000000006", store.device, false)
        store.arabic = false
        store.token = answer.json.getString("token")
        store.home = answer.json.toString()
        // A phone with internet: ChatHttp tries nothing without it.
        online(true)
    }

    @Test fun textPhotoAndFileGoToTheStubAndComeBack() = chatScreen { activity ->
        see("Do not forget to upload your missing papers today.")
        // A text: the team's acknowledgement comes with the next poll.
        compose.onNodeWithText(chat.placeholder).performTextInput("Hello team")
        tapDescribed(chat.send)
        see("Hello team")
        // The next poll must come after the stub has the text, or it brings no acknowledgement.
        compose.waitUntil(10_000) { runBlocking { page() }.messages.any { it.mine && it.body == "Hello team" } }
        compose.mainClock.advanceTimeBy(6_000)
        see("We got your message \"Hello team\" and will answer shortly.")
        // A photo from the camera: written into the file the app shared, shrunk, sent when Send is tapped.
        tapDescribed(chat.attach)
        tap(chat.cameraPhoto)
        activity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            val uri = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("${context.packageName}.chatfiles", uri.authority)
            // The camera writes into the shared file (cache/chat/<its name>).
            File(File(context.cacheDir, "chat"), uri.lastPathSegment!!).outputStream().use {
                Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        }
        see("IMG-", substring = true)
        tapDescribed(chat.send)
        // A 600 KB document: three pieces of the stub's 256 KB.
        val pdf = File(context.cacheDir, "notes.pdf").apply { writeBytes(ByteArray(600 * 1024) { (it % 251).toByte() }) }
        pick(pdf)
        see("notes.pdf", substring = true)
        tapDescribed(chat.send)
        compose.waitUntil(20_000) { files().size == 2 }
        val (photo, doc) = files()
        assertEquals("image", photo.kind)
        assertEquals("notes.pdf", doc.name)
        assertEquals(600 * 1024, runBlocking { DaChat.http(context).bytes(doc.url!!) }.size)
        compose.mainClock.advanceTimeBy(6_000)
        see("notes.pdf", substring = true)
        compose.onAllNodes(hasContentDescription(chat.photo)).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test fun heldMicRecordsAVoiceNoteThatIsSent() = chatScreen {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        see("Do not forget to upload your missing papers today.")
        val mic = compose.onNodeWithContentDescription(chat.holdToRecord)
        mic.performTouchInput { down(center) }
        see(chat.recording, substring = true)
        // The recorder's file gets some sound, and two seconds pass.
        File(context.cacheDir, "chat").listFiles()!!.filter { it.extension == "m4a" }.maxBy { it.lastModified() }
            .writeBytes(ByteArray(4000) { 1 })
        SystemClock.sleep(2_000)
        mic.performTouchInput { up() }
        compose.waitUntil(20_000) { files().any { it.kind == "voice" } }
        assertEquals(2, files().first { it.kind == "voice" }.duration)
    }

    @Test fun unreadBadgeAndBackgroundNotificationFollowTheStub() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // One unread message from the team: one notification, not repeated for the same message.
        runBlocking { ChatCheck.check(context); ChatCheck.check(context) }
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(tx.chatNotifyBody(1), notifications.allNotifications[0].extras.getCharSequence("android.text").toString())
        // The app, once started, may post notices of its own: count the chat's.
        fun chatNotices() = notifications.allNotifications.count { it.extras.getCharSequence("android.text").toString() == tx.chatNotifyBody(1) }
        // Its tap opens the app on the chat, under the tab bar's count of 1.
        val open = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open_chat", false))
        ActivityScenario.launch<MainActivity>(open).use {
            see("Do not forget to upload your missing papers today.")
            // Reading the chat: the tab's count becomes the stub's 0 and the notification goes.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("1")).fetchSemanticsNodes().isEmpty() }
            assertEquals(0, runBlocking { DaChat.unread(context) }.first)
            assertEquals(0, chatNotices())
        }
        // Nothing unread now: the background check stays quiet.
        runBlocking { ChatCheck.check(context) }
        assertEquals(0, chatNotices())
    }

    @Test fun offlineSendAndOversizeFileShowTheirErrors() = chatScreen {
        see("Do not forget to upload your missing papers today.")
        online(false)
        compose.onNodeWithText(chat.placeholder).performTextInput("Are you there?")
        tapDescribed(chat.send)
        see(chat.offline)
        see(chat.failed, substring = true)
        // Back online, a tap on the failed message sends it under the same key.
        online(true)
        tap(chat.failed, substring = true)
        compose.waitUntil(10_000) { runBlocking { page() }.messages.any { it.body == "Are you there?" } }
        // A file over the server's 50 MB: the draft says why, and Send refuses it.
        val big = File(context.cacheDir, "big.pdf").apply { RandomAccessFile(this, "rw").use { it.setLength(51L * 1024 * 1024) } }
        pick(big)
        see("big.pdf", substring = true)
        see(chat.tooBig(50))
        tapDescribed(chat.send)
        // The draft is gone; the refusal stays on screen as the toast, and nothing reached the stub.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("big.pdf", substring = true)).fetchSemanticsNodes().isEmpty() }
        see(chat.tooBig(50))
        assertTrue(files().isEmpty())
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Opens the app straight on the chat (the open_chat extra) for a signed-in agent. */
    private fun chatScreen(body: (ActivityScenario<MainActivity>) -> Unit) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("open_chat", true)).use {
            scenario = it
            body(it)
        }
    }

    private fun activity(block: (Activity) -> Unit) {
        scenario!!.onActivity { block(it) }
    }

    /** Picks a file through the attach menu's document entry. */
    private fun pick(file: File) {
        tapDescribed(chat.attach)
        tap(chat.document)
        activity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private suspend fun page() = DaChatBackend(DaChat.http(context)).load(null, null, false)

    /** The agent's files the stub holds, oldest first. */
    private fun files() = runBlocking { page() }.messages.filter { it.mine }.mapNotNull { it.file }

    private fun online(on: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun see(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String, substring: Boolean = false) {
        see(text, substring)
        compose.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun tapDescribed(description: String) {
        compose.onAllNodes(hasContentDescription(description) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }
}
