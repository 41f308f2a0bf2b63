/*
 * Groups one batch of messages with an older-page flag, read position, unread count, limits and
 * raw header JSON.
 */
package com.nordafen.chat

import org.json.JSONObject

data class ChatPage(
    val messages: List<ChatMsg>,
    val hasOlder: Boolean,
    val readUpTo: Long,
    val unread: Int,
    val limits: ChatLimits,
    val header: JSONObject
)
