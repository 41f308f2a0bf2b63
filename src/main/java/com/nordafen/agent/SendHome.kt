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
 * Sends the home [fix], taken now, and shows the home the server answers with. Demo mode sends
 * nothing and marks the location as sent.
 */
internal fun sendHome(
    demo: Demo?, tx: Tx, store: Store, scope: CoroutineScope, homeSaved: MutableState<String?>,
    homeBusy: MutableState<Boolean>, homeError: MutableState<String?>, arabic: MutableState<Boolean>,
    context: Context, home: MutableState<Home?>, chatUnread: MutableIntState, fix: Fix,
) {
    homeError.value = null
    if (demo != null) {
        home.value = home.value?.let { it.copy(homeLocation = it.homeLocation?.copy(sent = true, later = false)) }
        homeSaved.value = tx.homeSaved
        return
    }
    val token = store.token ?: return
    homeBusy.value = true
    scope.launch {
        val answer = withContext(Dispatchers.IO) {
            Api.homeLocation(token, fix, System.currentTimeMillis(), agentAppArabic(arabic))
        }
        homeBusy.value = false
        when {
            answer.ok -> {
                keep(store, context, demo, home, chatUnread, answer.json.optJSONObject("home") ?: JSONObject())
                homeSaved.value = answer.message ?: tx.homeSaved
            }
            answer.offline -> homeError.value = tx.homeNeedsInternet
            else -> homeError.value = answer.message ?: tx.failed
        }
    }
}
