/*
 * Wraps chatThreadLoadOlder as a no-argument action, so each call reuses the same captured scope,
 * state holders and toast.
 */
package com.nordafen.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatThreadLoadOlderAction(
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMsg>>,
    private val backend: ChatBackend,
    private val hasOlder: MutableState<Boolean>,
    private val tx: ChatTx,
    private val toast: MutableState<String?>,
) : () -> Unit {
    /**
     * Only delegates; the action keeps no state beyond its captured references.
     */
    override fun invoke() = loadOlderPage()

    /** Loads older messages of the thread. */
    private fun loadOlderPage(): Unit = chatThreadLoadOlder(scope, messages, backend, hasOlder, tx, toast)
}
