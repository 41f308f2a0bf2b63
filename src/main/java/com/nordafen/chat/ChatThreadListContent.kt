/*
 * Packs the thread's list state, callbacks and services into one object whose invoke hands them,
 * with the LazyListScope last, to chatThreadListContent. As a Function1<LazyListScope, Unit> it
 * has the same type as a LazyListScope.() -> Unit block, so it can be passed where such a content
 * block is expected.
 */
package com.nordafen.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and map fields are references, so writes made through them are seen by every
 * other holder of the same state.
 */
internal class ChatThreadListContent(
    private val items: List<ChatMsg>,
    private val enabled: Boolean,
    private val tx: ChatTx,
    private val onAction: (Long, String?) -> Unit,
    private val player: VoicePlayer,
    private val scope: CoroutineScope,
    private val context: Context,
    private val backend: ChatBackend,
    private val loaded: MutableState<Boolean>,
    private val hasOlder: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMsg>>,
    private val readUpTo: MutableLongState,
    private val limits: MutableState<ChatLimits>,
    private val playProgress: MutableFloatState,
    private val error: MutableState<String>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
) : Function1<LazyListScope, Unit> {
    /**
     * The scope goes after all sixteen fields, which must keep chatThreadListContent's parameter
     * order.
     */
    override fun invoke(list: LazyListScope): Unit = chatThreadListContent(items, enabled, tx, onAction, player, scope, context, backend, loaded, hasOlder, messages, readUpTo, limits, playProgress, error, cache, list)
}
