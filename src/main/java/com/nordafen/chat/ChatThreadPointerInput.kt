/*
 * Hands every argument unchanged to chatThreadMicGesture, so the player, recorder, state holders,
 * backend, limits and retry map that the gesture reads or updates are exactly the ones the caller
 * owns.
 */
package com.nordafen.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

// Runs the chat thread's gesture handling for every pointer gesture in turn.
internal suspend fun PointerInputScope.chatThreadPointerInput(
    context: Context, askMic: ManagedActivityResultLauncher<String, Boolean>,
    player: VoicePlayer, recorder: VoiceRecorder, tx: ChatTx,
    playing: MutableState<Long?>, toast: MutableState<String?>,
    recordSecs: MutableIntState, cancelArmed: MutableState<Boolean>,
    messages: MutableState<List<ChatMsg>>, backend: ChatBackend,
    limits: MutableState<ChatLimits>,
    retries: SnapshotStateMap<String, suspend () -> Unit>,
    scope: CoroutineScope,
) = awaitEachGesture {
    // A fresh handler is built from the arguments for each gesture and invoked at once inside the
    // gesture block; awaitEachGesture waits for all pointers to lift before the next round.
    chatThreadMicGesture(
        context,
        askMic,
        player,
        recorder,
        tx,
        playing,
        toast,
        recordSecs,
        cancelArmed,
        messages,
        backend,
        limits,
        retries,
        scope,
    )()
}
