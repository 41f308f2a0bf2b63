package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Presses "Continue" on the booking flow. The reply's "home" is kept; no reply shows the internet
 * note, a refusal the server's message. Demo mode sends nothing.
 */
internal fun continueInterview(
    demo: Demo?, store: Store, scope: CoroutineScope, tx: Tx, flowBusy: MutableState<Boolean>,
    flowError: MutableState<String?>, arabic: MutableState<Boolean>, context: Context,
    home: MutableState<Home?>, chatUnread: MutableIntState,
) {
    if (flowBusy.value || demo != null) return
    val token = store.token ?: return
    flowBusy.value = true
    flowError.value = null
    scope.launch {
        val answer = withContext(Dispatchers.IO) { Api.interviewContinue(token, agentAppArabic(arabic)) }
        flowBusy.value = false
        when {
            answer.ok -> keep(store, context, demo, home, chatUnread, answer.json.optJSONObject("home") ?: JSONObject())
            answer.offline -> flowError.value = tx.flowNeedsInternet
            else -> flowError.value = answer.message ?: tx.failed
        }
    }
}
