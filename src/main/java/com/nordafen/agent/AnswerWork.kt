package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends today's work answer ("yes" or "no") and shows the home that comes back. Demo mode sends
 * nothing and keeps the answer for today.
 */
internal fun answerWork(
    demo: Demo?, store: Store, scope: CoroutineScope, tx: Tx, workBusy: MutableState<Boolean>,
    workError: MutableState<String?>, arabic: MutableState<Boolean>, context: Context,
    home: MutableState<Home?>, chatUnread: MutableIntState, workSaved: MutableState<String?>, text: String,
) {
    workError.value = null
    val saved = if (text == "yes") tx.workSavedWorked else tx.workSavedNot
    if (demo != null) {
        val today = LocalDate.now(Reminders.CAIRO).toString()
        home.value = home.value?.let { it.copy(workCheck = it.workCheck?.copy(day = today, answer = text)) }
        workSaved.value = saved
        return
    }
    val token = store.token ?: return
    workBusy.value = true
    scope.launch {
        val answer = withContext(Dispatchers.IO) { AnswerWorkResult(token, text, arabic).invoke() }
        workBusy.value = false
        when {
            answer.ok -> {
                keep(store, context, demo, home, chatUnread, answer.json.optJSONObject("home") ?: JSONObject())
                workSaved.value = answer.message ?: saved
            }
            answer.offline -> workError.value = tx.workNeedsInternet
            else -> workError.value = answer.message ?: tx.failed
        }
    }
}
