package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same captures as PickDemoKind, but this one routes to pickDemoScreen. The
 * index comes from the caller each time.
 */
internal class PickDemoScreen(
    private val scope: CoroutineScope,
    private val demo: Demo,
    private val store: Store,
    private val context: Context,
    private val tx: Tx,
    private val kind: MutableState<Any?>,
    private val home: MutableState<Any?>,
    private val chatUnread: MutableIntState,
    private val screen: MutableState<Any?>,
    private val startAt: MutableState<Any?>,
    private val pending: MutableIntState,
    private val tickets: MutableState<Any?>,
    private val arabic: MutableState<Any?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index is passed on without a check here, so any range limit is left to pickDemoScreen.
        pickDemoScreen(scope, demo, store, context, tx, kind, home, chatUnread, screen, startAt, pending, tickets, arabic, index)
    }
}
