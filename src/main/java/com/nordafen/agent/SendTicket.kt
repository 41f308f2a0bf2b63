package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The flag is fixed at construction. The store and state holders are passed on as the same objects
 * on every call.
 */
class SendTicket(
    private val arabic: Boolean,
    private val store: Store,
    private val scope: CoroutineScope,
    private val sending: MutableState<Any?>,
    private val onSaved: (Any?) -> Unit,
    private val tx: Tx,
    private val type: MutableState<Any?>,
    private val text: MutableState<Any?>,
    private val key: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val typeError: MutableState<Any?>,
    private val textError: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        sendTicket(arabic, store, scope, sending, onSaved, tx, type, text, key, error, typeError, textError)
    }
}
