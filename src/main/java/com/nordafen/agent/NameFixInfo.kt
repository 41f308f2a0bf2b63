/*
 * Parses the name-fix open flag and label overrides from JSON, then serves labels with a fallback.
 */
package com.nordafen.agent

import org.json.JSONObject

/** Name-fix state plus UI label overrides, parsed from JSON. */
data class NameFixInfo(val open: Boolean, val labels: Map<String, String>) {
    /**
     * Missing or blank overrides return fallback.
     */
    fun label(key: String, fallback: String): String =
        labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        /**
         * Null input yields null; a missing open key reads as false.
         */
        fun parse(o: JSONObject?): NameFixInfo? = o?.let {
            val lab = it.optJSONObject("labels")
            val map = lab?.let { l -> l.keys().asSequence().associateWith { k -> l.optString(k) } } ?: emptyMap()
            NameFixInfo(open = it.optBoolean("open"), labels = map)
        }
    }
}
