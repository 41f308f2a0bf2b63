package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds ten state holders by reference, so storeAction71 sees their values at call time, not at
 * construction.
 */
class MainActivityLambda71(
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val store: Store,
    private val action: (Any?) -> Unit,
    private val tx: Tx,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>,
    private val state8: MutableState<Any?>,
    private val state9: MutableState<Any?>,
    private val state10: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // Order matters: the state holders share one type.
        storeAction71(scope, state1, store, action, tx, state2, state3, state4, state5, state6, state7, state8, state9, state10)
    }
}
