/*
 * Wraps a call to chatThreadSendDrafts as a no-argument function object, so a caller can start the
 * send without holding the scope, backend, state holders and cache itself.
 */
package com.nordafen.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadSendDraftsAction(
    private val scope: CoroutineScope,
    private val backend: ChatBackend,
    private val onAction: (ChatAction) -> Unit,
    private val tx: ChatTx,
    private val messages: MutableState<List<ChatMsg>>,
    private val loading: MutableState<Boolean>,
    private val lastId: MutableLongState,
    private val capture: MutableState<ChatMsg?>,
    private val error: MutableState<String>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
) : () -> Unit {
    /**
     * Every captured field is forwarded in declaration order, and the call adds nothing of its
     * own.
     */
    override fun invoke(): Unit = chatThreadSendDrafts(scope, backend, onAction, tx, messages, loading, lastId, capture, error, cache)
}
