package com.nordafen.agent

import org.json.JSONObject

/**
 * Supervisor status: which tab is open and how many are waiting.
 */
data class SupervisorSummary(
    val tab: String,
    val waiting: Int,
) {
    companion object {
        fun parse(o: JSONObject?): SupervisorSummary? {
            // No object, or "on" false or absent, means no supervisor status to show. A blank tab
            // falls back to a fixed label, and a missing count reads as 0.
            if (o == null || !o.optBoolean("on")) return null
            return SupervisorSummary(
                tab = o.optString("tab").ifBlank { "مشرف" },
                waiting = o.optInt("waiting"),
            )
        }
    }
}
