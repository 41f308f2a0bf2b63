/*
 * Turns a demo-kind choice into an (Int) -> Unit callback: the chosen index arrives on invocation
 * and is passed, after thirteen values captured at construction, to pickDemoKind.
 */
package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PickDemoKind(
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
    /**
     * The index is forwarded exactly as given, with no bounds check here, so its valid range is
     * whatever pickDemoKind accepts.
     */
    override fun invoke(index: Int) {
        pickDemoKind(scope, demo, store, context, tx, kind, home, chatUnread, screen, startAt, pending, tickets, arabic, index)
    }
}
