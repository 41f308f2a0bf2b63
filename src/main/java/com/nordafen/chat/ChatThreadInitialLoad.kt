package com.nordafen.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Refreshes the thread once with the flag set. */
internal suspend fun chatThreadInitialLoad(
    backend: ChatBackend,
    onPage: (ChatPage) -> Unit,
    tx: ChatTx,
    messages: MutableState<List<ChatMsg>>,
    hasOlder: MutableState<Boolean>,
    readUpTo: MutableLongState,
    limits: MutableState<ChatLimits>,
    loaded: MutableState<Boolean>,
    loadError: MutableState<String>,
) = chatThreadRefresh(backend, onPage, tx, messages, hasOlder, readUpTo, limits, loaded, loadError, silent = true)
