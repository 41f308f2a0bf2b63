package com.nordafen.agent

/**
 * One ticket, fully loaded (replies included).
 */
data class Ticket(
    val id: Long,
    val number: String,
    val type: String,
    val text: String?,
    val hasPhoto: Boolean,
    val status: String,
    val statusLabel: String,
    val openedAt: String,
    val replies: List<TicketReply>,
)
