package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * The booked interview's confirmation: [waiting] until the missing papers are in and the agent
 * presses continue, then [confirmed] with the [where] lines of the signing place.
 */
data class BookingFlow(
    val waiting: Boolean,
    val confirmed: Boolean,
    val canContinue: Boolean,
    val missing: List<String>,
    val where: List<String>,
) {
    companion object {
        // Blank entries are dropped.
        private fun lines(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }

        /** A null object yields no flow; missing keys read as false or empty. */
        fun parse(o: JSONObject?): BookingFlow? = o?.let {
            BookingFlow(
                waiting = it.optBoolean("waiting"),
                confirmed = it.optBoolean("confirmed"),
                canContinue = it.optBoolean("can_continue"),
                missing = lines(it.optJSONArray("missing")),
                where = lines(it.optJSONArray("where")),
            )
        }
    }
}
