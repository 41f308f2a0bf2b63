/*
 * Turns the tickets JSON object into Tickets, with the flag, the type list, and each ticket
 * together with its replies. Every field is read with opt getters, so a missing key gives false, 0
 * or an empty string instead of throwing.
 */
package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

/** Everything the tickets screen needs. */
data class Tickets(
    val canOpen: Boolean,
    val types: List<TicketType>,
    val tickets: List<Ticket>,
) {
    companion object {
        /**
         * A null array, meaning the key is absent or not an array, gives an empty list.
         */
        private fun <T> JSONArray?.list(map: (JSONObject) -> T): List<T> {
            if (this == null) return emptyList()
            // getJSONObject throws if any element is not an object, so one bad entry fails the
            // whole parse.
            return List(length()) { map(getJSONObject(it)) }
        }

        /**
         * For text, both a missing key and JSON null become null, because isNull is true for both.
         * An empty string also becomes null through takeIf.
         */
        fun parse(o: JSONObject) = Tickets(
            canOpen = o.optBoolean("can_open"),
            types = o.optJSONArray("types").list { TicketType(id = it.optInt("id"), label = it.optString("label")) },
            tickets = o.optJSONArray("tickets").list { t ->
                Ticket(
                    id = t.optLong("id"),
                    number = t.optString("number"),
                    type = t.optString("type"),
                    text = if (t.isNull("text")) null else t.optString("text").takeIf { it.isNotEmpty() },
                    hasPhoto = t.optBoolean("has_photo"),
                    status = t.optString("status"),
                    statusLabel = t.optString("status_label"),
                    openedAt = t.optString("opened_at"),
                    replies = t.optJSONArray("replies").list { r ->
                        TicketReply(body = r.optString("body"), at = r.optString("at"))
                    },
                )
            },
        )
    }
}
