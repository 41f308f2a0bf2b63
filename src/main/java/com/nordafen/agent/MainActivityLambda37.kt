package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every argument once. The Boolean is fixed then, while the state holders are shared
 * references, so later writes through them reach paperTypeSelected.
 */
class MainActivityLambda37(
    private val paperType: PaperType,
    private val flag: Boolean,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val tx: Tx,
    private val context: Context,
    private val home: com.nordafen.agent.Home,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val state6: MutableState<Any?>,
    private val state7: MutableState<Any?>,
    private val intState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Many arguments share one type, so a swapped order still compiles.
        paperTypeSelected(paperType, flag, scope, state1, state2, tx, context, home, state3, state4, state5, state6, state7, intState)
    }
}
