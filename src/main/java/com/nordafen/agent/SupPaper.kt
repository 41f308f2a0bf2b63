/*
 * Immutable paper record with labels, flags and types; uploaded defaults to accepted.
 */
package com.nordafen.agent

data class SupPaper(
    val key: String,
    val label: String,
    val statusLabel: String,
    val accepted: Boolean,
    val bySupervisor: Boolean,
    val types: List<SupPaperType>,
    val uploaded: Boolean = accepted,
)
