package com.nordafen.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadPickAction(
    private val context: Context,
    private val tx: ChatTx,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val backend: ChatBackend,
    private val capture: MutableState<ChatMsg?>,
    private val cache: SnapshotStateMap<Long, List<ChatMsg>>,
    private val scope: CoroutineScope,
) : (Uri?) -> Unit {
    /**
     * uri is nullable and forwarded without a check, so chatThreadPick receives a null Uri as is.
     */
    override fun invoke(uri: Uri?): Unit = chatThreadPick(context, tx, loading, error, backend, capture, cache, scope, uri)
}
