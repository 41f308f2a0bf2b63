package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The flags, info and text are fixed at construction. Newer values need a new instance.
 */
class MainActivityLambda40(
    private val flag: Boolean,
    private val info: ProblemInfo,
    private val tx: Tx,
    private val store: Store,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val text: String,
    private val flag2: Boolean,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // The two Booleans and the state holders can be swapped without a compile error.
        problemInfoConfirmed(flag, info, tx, store, scope, state1, state2, state3, text, flag2, state4, state5)
    }
}
