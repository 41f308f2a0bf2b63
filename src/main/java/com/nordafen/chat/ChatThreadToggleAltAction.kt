package com.nordafen.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * Same captures and order as ChatThreadToggleAction; only the target, chatThreadToggleAlt,
 * differs. Keep both parameter lists matching.
 */
internal class ChatThreadToggleAltAction(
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
    override fun invoke(p1: Boolean): Unit = chatThreadToggleAlt(context, pending, tx, busy, error, backend, selected, cache, scope, p1)
}
