package com.nordafen.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadSetDraftsAction(
    private val context: Context,
    private val tx: ChatTx,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val backend: ChatBackend,
    private val capture: MutableState<ChatMsg?>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
    private val scope: CoroutineScope,
) : (List<ChatMsg>) -> Unit {
    /**
     * Unlike the photo and video actions, this captures no messages. The caller's list arrives as drafts
     * and is passed last.
     */
    override fun invoke(drafts: List<ChatMsg>): Unit = chatThreadSetDrafts(context, tx, loading, error, backend, capture, cache, scope, drafts)
}
