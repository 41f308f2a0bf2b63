/*
 * One chat list entry built by ChatParse.row; nullable fields come from absent or empty keys.
 */
package com.nordafen.chat

data class ChatRow(
    val id: Long,
    val type: String,
    val title: String,
    val subtitle: String?,
    val da: Boolean,
    val leadId: Long?,
    val photoUrl: String?,
    val preview: String,
    val previewFrom: String?,
    val time: String,
    val at: Long,
    val unread: Int,
)
