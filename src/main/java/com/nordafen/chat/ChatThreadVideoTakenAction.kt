/*
 * Binds the result of a video capture to chatThreadVideoTaken, so the launcher callback needs only
 * the Boolean it reports and everything else comes from what was captured at construction.
 */
package com.nordafen.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * Same captures and order as ChatThreadPhotoTakenAction; only the target, chatThreadVideoTaken,
 * differs. Keep both parameter lists matching.
 */
internal class ChatThreadVideoTakenAction(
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
     * The Boolean from the caller goes last, after all nine captured fields.
     */
    override fun invoke(taken: Boolean): Unit = chatThreadVideoTaken(context, messages, tx, busy, error, backend, capture, cache, scope, taken)
}
