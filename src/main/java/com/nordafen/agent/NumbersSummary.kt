/*
 * Parses an optional, enabled numbers summary from JSON.
 */
package com.nordafen.agent

import org.json.JSONObject

/** مختصر الأرقام (null = غير مُفعّل). */
data class NumbersSummary(val title: String, val mine: Boolean, val supervisor: Boolean) {
    companion object {
        /**
         * Null input or an absent or false "on" gives null; otherwise optString and optBoolean
         * defaults fill any absent fields.
         */
        fun parse(o: JSONObject?): NumbersSummary? = o?.takeIf { it.optBoolean("on") }?.let {
            NumbersSummary(it.optString("title"), it.optBoolean("mine"), it.optBoolean("supervisor"))
        }
    }
}
