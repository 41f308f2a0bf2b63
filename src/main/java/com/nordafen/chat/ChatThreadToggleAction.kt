package com.nordafen.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadToggleAction(
    private val context: Context,
    private val pending: MutableState<List<ChatMsg>>,
    private val tx: ChatTx,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val backend: ChatBackend,
    private val selected: MutableState<ChatMsg?>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
    private val scope: CoroutineScope,
) : (Boolean) -> Unit {
    /**
     * The caller's Boolean arrives as p1 and is passed last. Every other argument is fixed when
     * the action is built.
     */
    override fun invoke(p1: Boolean): Unit = chatThreadToggle(context, pending, tx, busy, error, backend, selected, cache, scope, p1)
}
