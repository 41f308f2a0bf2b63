package com.nordafen.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

/**
 * One press on the microphone button: hold to record a voice note, slide aside to cancel it, let
 * go to send it. Without the microphone permission the press asks for it instead. A note under a
 * second is dropped; one reaching the server's longest length is sent as it is.
 */
internal fun chatThreadMicGesture(
    context: Context,
    askMic: ManagedActivityResultLauncher<String, Boolean>,
    player: VoicePlayer,
    recorder: VoiceRecorder,
    tx: ChatTx,
    playing: MutableState<Long?>,
    toast: MutableState<String?>,
    recordSecs: MutableIntState,
    cancelArmed: MutableState<Boolean>,
    messages: MutableState<List<ChatMsg>>,
    backend: ChatBackend,
    limits: MutableState<ChatLimits>,
    retries: SnapshotStateMap<String, suspend () -> Unit>,
    scope: CoroutineScope,
): suspend AwaitPointerEventScope.() -> Unit = body@{
    val down = awaitFirstDown()
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        askMic.launch(Manifest.permission.RECORD_AUDIO)
        return@body
    }
    player.stop()
    playing.value = null
    if (!recorder.start()) {
        toast.value = tx.noMic
        return@body
    }
    toast.value = null
    cancelArmed.value = false
    recordSecs.intValue = 0
    val slide = 80.dp.toPx()
    while (true) {
        // Waking at least every 200 ms keeps the shown seconds running while the finger rests.
        val event = withTimeoutOrNull(200) { awaitPointerEvent() }
        recordSecs.intValue = recorder.seconds()
        if (recordSecs.intValue >= limits.value.maxVoiceSeconds) break
        val change = event?.changes?.firstOrNull { it.id == down.id } ?: if (event == null) continue else break
        if (abs(change.position.x - down.position.x) > slide) cancelArmed.value = true
        if (!change.pressed) break
    }
    recordSecs.intValue = -1
    if (cancelArmed.value) {
        cancelArmed.value = false
        recorder.cancel()
        toast.value = tx.cancelled
        return@body
    }
    val note = recorder.stop()
    if (note == null) {
        toast.value = tx.tooShort
        return@body
    }
    val (file, seconds) = note
    chatThreadSendFile(
        scope, backend, tx, messages, limits, toast, retries,
        chatDraft(file, "voice-${System.currentTimeMillis()}.m4a", "voice", "audio/mp4", seconds),
    )
}
