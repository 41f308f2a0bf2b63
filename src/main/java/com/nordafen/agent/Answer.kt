package com.nordafen.agent

import org.json.JSONObject

/** A server reply: the HTTP status (0 when the server could not be reached) and its JSON body. */
data class Answer(val code: Int, val json: JSONObject) {
    val ok: Boolean get() = code in 200..299
    val offline: Boolean get() = code == 0

    /** The server's own text for the reply, when it sent one. */
    val message: String? get() = json.optString("message").takeIf { !json.isNull("message") && it.isNotBlank() }
}
