package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Important announcements: the IDs whose popup was already shown in this run, and the
 * notification posted once per important announcement.
 */
object AnnouncementNotice {
    private const val PREFS = "mashwary_agent_announcements"
    private const val CHANNEL = "announcements"
    private const val BASE_ID = 7400

    /** Compose state, so the popup goes as soon as its ID is added. */
    var popupShownFor: Set<Long> by mutableStateOf(emptySet())

    /** Notifies each important announcement not notified before. */
    internal fun check(context: Context, list: List<Announcement>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val done = prefs.getStringSet("notified", emptySet()).orEmpty()
        val fresh = list.filter { it.important && it.id.toString() !in done }
        if (fresh.isEmpty()) return
        val tx = Tx(Store(context).arabic)
        for (a in fresh) {
            Reminders.post(context, CHANNEL, tx.annChannel, BASE_ID + (a.id % 1000).toInt(), tx.annImportant,
                listOf(a.title, a.body).filter { it.isNotBlank() }.joinToString("\n"))
        }
        prefs.edit().putStringSet("notified", done + fresh.map { it.id.toString() }).apply()
    }
}
