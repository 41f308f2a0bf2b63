/*
 * Keeps a thread current by calling chatThreadRefresh, then waiting pollMs, in an endless loop. It
 * ends only when its coroutine is cancelled or a call throws.
 */
package com.nordafen.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Refreshes the thread, then waits pollMs, forever. */
internal suspend fun chatThreadPoll(
    pollMs: Long,
    loaded: MutableState<Boolean>,
    backend: ChatBackend,
    onPage: (ChatPage) -> Unit,
    tx: ChatTx,
    messages: MutableState<List<ChatMsg>>,
    hasOlder: MutableState<Boolean>,
    readUpTo: MutableLongState,
    limits: MutableState<ChatLimits>,
    loadError: MutableState<String>,
) {
    while (true) {
        // silent is recomputed each round as !chatThreadLoaded(loaded), so refreshes stay silent
        // until the thread counts as loaded.
        chatThreadRefresh(backend, onPage, tx, messages, hasOlder, readUpTo, limits, loaded, loadError, silent = !chatThreadLoaded(loaded))
        // Waiting after the refresh makes the first refresh run at once.
        delay(pollMs)
    }
}
