package com.nordafen.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadPhotoTakenAction(
    private val context: Context,
    private val messages: MutableState<List<ChatMsg>>,
    private val tx: ChatTx,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val backend: ChatBackend,
    private val capture: MutableState<ChatMsg?>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
    private val scope: CoroutineScope,
) : (Boolean) -> Unit {
    /**
     * The caller's Boolean arrives as taken and is passed last. Every other argument is fixed when
     * the action is built.
     */
    override fun invoke(taken: Boolean): Unit = chatThreadPhotoTaken(context, messages, tx, busy, error, backend, capture, cache, scope, taken)
}
