package com.nordafen.agent

/** One reply on a ticket. */
data class TicketReply(
    val body: String,
    val at: String,
)
