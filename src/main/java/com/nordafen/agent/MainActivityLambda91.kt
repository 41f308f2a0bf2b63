package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The flag is fixed at construction. The store and state holders are passed on as the same objects
 * on every call.
 */
class MainActivityLambda91(
    private val flag: Boolean,
    private val store: Store,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val action: (Any?) -> Unit,
    private val tx: Tx,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        storeAction91(flag, store, scope, state1, action, tx, state2, state3, state4, state5, state6, state7)
    }
}
