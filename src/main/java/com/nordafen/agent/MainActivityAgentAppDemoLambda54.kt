package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same captures as MainActivityAgentAppDemoLambda53, but this one routes to demoIndexAlt. The
 * index comes from the caller each time.
 */
internal class MainActivityAgentAppDemoLambda54(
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
        // The index is passed on without a check here, so any range limit is left to demoIndexAlt.
        demoIndexAlt(scope, demo, store, context, tx, state1, state2, intState1, state3, state4, intState2, state5, state6, index)
    }
}
