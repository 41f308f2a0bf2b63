package com.nordafen.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadListAction(
    private val context: Context,
    private val tx: ChatTx,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val backend: ChatBackend,
    private val selected: MutableState<ChatMsg?>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
    private val scope: CoroutineScope,
) : (List<ChatMsg>) -> Unit {
    /**
     * Unlike the toggle actions, this captures no pending state. The caller's list arrives as p1
     * and is passed last.
     */
    override fun invoke(p1: List<ChatMsg>): Unit = chatThreadListUpdate(context, tx, loading, error, backend, selected, cache, scope, p1)
}
