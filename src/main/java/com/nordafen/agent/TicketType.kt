package com.nordafen.agent

// ── Tickets ──────────────────────────────────────────────────────────────

/** One ticket category the customer can open. */
data class TicketType(val id: Int, val label: String)
