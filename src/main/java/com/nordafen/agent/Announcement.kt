package com.nordafen.agent

import org.json.JSONArray

/** A message from the management; an [important] one also pops up and is notified. */
data class Announcement(
    val id: Long,
    val title: String,
    val body: String,
    val important: Boolean,
) {
    companion object {
        /** A missing array gives an empty list; entries that are not objects are skipped. */
        fun list(a: JSONArray?): List<Announcement> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { o ->
                    Announcement(o.optLong("id"), o.optString("title"), o.optString("body"), o.optBoolean("important"))
                }
            }
    }
}
