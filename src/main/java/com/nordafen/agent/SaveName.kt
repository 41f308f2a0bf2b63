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
 * Saves the name typed on home. The reply's "home" is kept; no reply shows the internet note,
 * a refusal the server's message. Demo mode only shows the name.
 */
internal fun saveName(
    demo: Demo?, store: Store, scope: CoroutineScope, tx: Tx, nameBusy: MutableState<Boolean>,
    nameError: MutableState<String?>, arabic: MutableState<Boolean>, context: Context,
    home: MutableState<Home?>, chatUnread: MutableIntState, name: String,
) {
    if (nameBusy.value) return
    if (demo != null) {
        home.value = home.value?.copy(name = name.trim())
        return
    }
    val token = store.token ?: return
    nameBusy.value = true
    nameError.value = null
    scope.launch {
        val answer = withContext(Dispatchers.IO) { Api.name(token, name, agentAppArabic(arabic)) }
        nameBusy.value = false
        when {
            answer.ok -> keep(store, context, demo, home, chatUnread, answer.json.optJSONObject("home") ?: JSONObject())
            answer.offline -> nameError.value = tx.nameNeedsInternet
            else -> nameError.value = answer.message ?: tx.failed
        }
    }
}
