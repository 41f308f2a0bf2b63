package com.nordafen.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acknowledges announcement [id]: once the server took it (at once in demo mode) its card leaves
 * home. A failed send keeps the card, to be tried again.
 */
internal fun gotIt(demo: Demo?, store: Store, scope: CoroutineScope, home: MutableState<Home?>, arabic: MutableState<Boolean>, id: Long) {
    fun drop() {
        home.value = home.value?.let { h -> h.copy(announcements = h.announcements.filter { it.id != id }) }
    }
    if (demo != null) return drop()
    val token = store.token ?: return
    scope.launch {
        val answer = withContext(Dispatchers.IO) { Api.announcementRead(token, id, agentAppArabic(arabic)) }
        if (answer.ok) drop()
    }
}
