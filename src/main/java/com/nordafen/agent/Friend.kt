package com.nordafen.agent

/** A friend entry with its status and optional state and amount labels. */
data class Friend(
    val name: String,
    val status: String,
    val statusLabel: String,
    val since: String,
    val state: String? = null,
    val stateLabel: String? = null,
    val amountLabel: String? = null,
)
