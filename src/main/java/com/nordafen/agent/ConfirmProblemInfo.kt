/*
 * Wraps the problem-info confirmation as a no-argument function object: every value is captured at
 * construction and handed unchanged to problemInfoConfirmed on each invocation.
 */
package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ConfirmProblemInfo(
    private val hasDemo: Boolean,
    private val info: ProblemInfo,
    private val tx: Tx,
    private val store: Store,
    private val scope: CoroutineScope,
    private val busy: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val sent: MutableState<Any?>,
    private val note: String,
    private val arabic: Boolean,
    private val type: MutableState<Any?>,
    private val key: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // Several arguments share the type MutableState<Any?>, so a swapped order would still
        // compile; keep this order aligned with problemInfoConfirmed's parameters.
        problemInfoConfirmed(hasDemo, info, tx, store, scope, busy, error, sent, note, arabic, type, key)
    }
}
