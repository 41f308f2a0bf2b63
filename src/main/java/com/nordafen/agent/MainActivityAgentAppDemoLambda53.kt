package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The index is supplied on each call and everything else is captured once, so one instance can
 * serve every position.
 */
internal class MainActivityAgentAppDemoLambda53(
    private val scope: CoroutineScope,
    private val demo: Demo,
    private val store: Store,
    private val context: Context,
    private val tx: Tx,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val intState1: MutableIntState,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val intState2: MutableIntState,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The two MutableIntState holders are distinct. Swapping them still compiles.
        demoIndex(scope, demo, store, context, tx, state1, state2, intState1, state3, state4, intState2, state5, state6, index)
    }
}
