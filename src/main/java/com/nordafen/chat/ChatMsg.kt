/*
 * Immutable record of one chat message: sender details, body or deletion flag, timestamp with
 * preformatted time and day, optional file, and optional pending state.
 */
package com.nordafen.chat

data class ChatMsg(
    val id: Long,
    val type: String,
    val mine: Boolean,
    val system: String?,
    val senderName: String?,
    val senderUserId: Long?,
    val senderHasPhoto: Boolean,
    val fromDa: Boolean,
    val body: String?,
    val deleted: Boolean,
    val preview: String,
    val at: Long,
    val time: String,
    val day: String?,
    val file: ChatFile?,
    val pending: Pending? = null
) {
    /**
     * Matches only the exact, case-sensitive type string "system".
     */
    val isSystem: Boolean get() = type == "system"

    /**
     * Progress, error and label each default to null when absent.
     */
    data class Pending(
        val key: String,
        val progress: Float? = null,
        val error: String? = null,
        val label: String? = null
    )
}
