package com.nordafen.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadStartAction(
    private val scope: CoroutineScope,
    private val backend: ChatBackend,
    private val onAction: (ChatAction) -> Unit,
    private val tx: ChatTx,
    private val pending: MutableState<List<ChatMsg>>,
    private val loading: MutableState<Boolean>,
    private val lastId: MutableLongState,
    private val selected: MutableState<ChatMsg?>,
    private val error: MutableState<String>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
) : () -> Unit {
    override fun invoke(): Unit = chatThreadStart(scope, backend, onAction, tx, pending, loading, lastId, selected, error, cache)
}
