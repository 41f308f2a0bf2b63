package com.nordafen.agent

import org.json.JSONObject

// Current loan availability as reported by the server.
// `blocked` = the server's reason text; null and blank values parse as null.
data class LoansCard(
    val can: Boolean,
    val blocked: String?,
    val button: String?,
) {
    companion object {
        /**
         * A null object yields no card at all; a missing "can" reads as false.
         */
        fun parse(o: JSONObject?): LoansCard? {
            o ?: return null
            return LoansCard(
                can = o.optBoolean("can", false),
                blocked = if (o.isNull("blocked")) null else o.optString("blocked").ifBlank { null },
                button = if (o.isNull("button")) null else o.optString("button").ifBlank { null },
            )
        }
    }
}
