package com.nordafen.agent

import org.json.JSONObject

/**
 * Handles the server's answer to a superseded session:
 * { error: "signed_in_elsewhere" }.
 */
object SignedElsewhere {
    const val ERROR = "signed_in_elsewhere"

    /** The sentence to show for a superseded-session body, or null so the caller keeps its own error handling. */
    fun note(json: JSONObject, fallback: String): String? {
        // Any other or missing error returns null here.
        if (json.optString("error") != ERROR) return null
        // A missing or blank server message falls back to the caller's sentence.
        return json.optString("message").ifBlank { null } ?: fallback
    }
}
