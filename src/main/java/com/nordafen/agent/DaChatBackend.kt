/*
 * Adapts a ChatHttp client to the ChatBackend contract: each method forwards to one chat endpoint,
 * and ChatParse turns the JSON replies into pages and messages.
 */
package com.nordafen.agent

import com.nordafen.chat.ChatBackend
import com.nordafen.chat.ChatHttp
import com.nordafen.chat.ChatMsg
import com.nordafen.chat.ChatPage
import com.nordafen.chat.ChatParse
import org.json.JSONObject

/** محوّل يلف ChatHttp إلى عقد الخلفية المشترك ChatBackend. */
class DaChatBackend(private val http: ChatHttp) : ChatBackend {
    /**
     * The read flag goes out as 1 when true and as null otherwise.
     */
    override suspend fun load(after: Long?, before: Long?, read: Boolean): ChatPage =
        ChatParse.page(http.get("/chat", mapOf(
            "after" to after,
            "before" to before,
            "read" to if (read) 1L else null,
        )))

    /**
     * The reply must carry a "message" object, or getJSONObject throws JSONException.
     */
    override suspend fun send(body: String, key: String): ChatMsg =
        ChatParse.message(
            http.post("/chat/messages", JSONObject().put("body", body).put("key", key))
                .getJSONObject("message"))

    /**
     * Returns the upload reply unparsed.
     */
    override suspend fun piece(fields: Map<String, String>, chunk: ByteArray, name: String): JSONObject =
        http.piece("/chat/files", fields, chunk, name)

    override suspend fun bytes(url: String): ByteArray = http.bytes(url)
}
