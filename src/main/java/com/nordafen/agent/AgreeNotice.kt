package com.nordafen.agent

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the agent's agreement to the monitoring notice, shows the home that comes back, then asks
 * for the location permission when it is missing ([locationAsk] evaluates monitoring with its
 * answer) or evaluates monitoring at once. Demo mode sends nothing.
 */
internal fun agreeNotice(
    demo: Demo?, store: Store, scope: CoroutineScope,
    locationAsk: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, tx: Tx,
    noticeBusy: MutableState<Boolean>, noticeError: MutableState<String?>, arabic: MutableState<Boolean>,
    context: Context, home: MutableState<Home?>, chatUnread: MutableIntState,
) {
    noticeError.value = null
    if (demo != null) {
        home.value = home.value?.let { it.copy(monitoring = it.monitoring?.copy(noticePending = false)) }
        return
    }
    val token = store.token ?: return
    noticeBusy.value = true
    scope.launch {
        val answer = withContext(Dispatchers.IO) { AgreeNoticeResult(token, arabic).invoke() }
        noticeBusy.value = false
        when {
            answer.ok -> {
                keep(store, context, demo, home, chatUnread, answer.json.optJSONObject("home") ?: JSONObject())
                if (Gps.allowed(context)) Monitoring.evaluate(context) else locationAsk.launch(Gps.PERMISSIONS)
            }
            answer.offline -> noticeError.value = tx.noticeNeedsInternet
            else -> noticeError.value = answer.message ?: tx.failed
        }
    }
}
