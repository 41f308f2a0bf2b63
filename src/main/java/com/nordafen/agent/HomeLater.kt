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
 * Tells the server the agent is not at home now; the saved text names the reminder time of the
 * home that comes back. Demo mode sends nothing.
 */
internal fun homeLater(
    demo: Demo?, tx: Tx, store: Store, scope: CoroutineScope, home: MutableState<Home?>,
    homeSaved: MutableState<String?>, homeBusy: MutableState<Boolean>, homeError: MutableState<String?>,
    arabic: MutableState<Boolean>, context: Context, chatUnread: MutableIntState,
) {
    homeError.value = null
    if (demo != null) {
        home.value = home.value?.let { it.copy(homeLocation = it.homeLocation?.copy(later = true)) }
        homeSaved.value = tx.homeLaterSaved(home.value?.homeLocation?.remindAt ?: "20:00")
        return
    }
    val token = store.token ?: return
    homeBusy.value = true
    scope.launch {
        val answer = withContext(Dispatchers.IO) { Api.homeLater(token, agentAppArabic(arabic)) }
        homeBusy.value = false
        when {
            answer.ok -> {
                keep(store, context, demo, home, chatUnread, answer.json.optJSONObject("home") ?: JSONObject())
                homeSaved.value = answer.message ?: tx.homeLaterSaved(home.value?.homeLocation?.remindAt ?: "20:00")
            }
            answer.offline -> homeError.value = tx.homeNeedsInternet
            else -> homeError.value = answer.message ?: tx.failed
        }
    }
}
