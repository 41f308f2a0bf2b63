/*
 * Declares the suspend calls a chat screen needs: sending, paging messages, fetching raw bytes and
 * uploading file pieces.
 */
package com.nordafen.chat

import org.json.JSONException
import org.json.JSONObject

// Transport seam for the chat screen.
interface ChatBackend {
    suspend fun send(body: String, key: String): ChatMsg
    suspend fun load(after: Long?, before: Long?, read: Boolean): ChatPage
    suspend fun bytes(url: String): ByteArray
    /**
     * Only piece declares JSONException, so Java callers must handle it.
     */
    @Throws(JSONException::class)
    suspend fun piece(fields: Map<String, String>, chunk: ByteArray, name: String): JSONObject
}
