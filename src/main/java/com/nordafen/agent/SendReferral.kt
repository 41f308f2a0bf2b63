package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds ten state holders by reference, so sendReferral sees their values at call time, not at
 * construction.
 */
class SendReferral(
    private val scope: CoroutineScope,
    private val busy: MutableState<Any?>,
    private val store: Store,
    private val onFresh: (Any?) -> Unit,
    private val tx: Tx,
    private val name: MutableState<Any?>,
    private val mobile: MutableState<Any?>,
    private val governorate: MutableState<Any?>,
    private val area: MutableState<Any?>,
    private val vehicle: MutableState<Any?>,
    private val nameError: MutableState<Any?>,
    private val mobileError: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val sent: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        // Order matters: the state holders share one type.
        sendReferral(scope, busy, store, onFresh, tx, name, mobile, governorate, area, vehicle, nameError, mobileError, error, sent)
    }
}
