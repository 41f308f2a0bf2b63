package com.nordafen.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Here cache is a MutableState holding a whole map. The toggle, list and pick actions take a
 * SnapshotStateMap instead.
 */
private class ChatThreadStartAction(
    private val scope: CoroutineScope,
    private val backend: ChatBackend,
    private val onAction: (ChatAction) -> Unit,
    private val tx: ChatTx,
    private val pending: MutableState<List<ChatMsg>>,
    private val loading: MutableState<Boolean>,
    private val lastId: MutableLongState,
    private val selected: MutableState<ChatMsg?>,
    private val error: MutableState<String>,
    private val cache: MutableState<Map<Long, List<ChatMsg>>>,
) : () -> Unit {
    override fun invoke(): Unit = chatThreadStart(scope, backend, onAction, tx, pending, loading, lastId, selected, error, cache)
}
