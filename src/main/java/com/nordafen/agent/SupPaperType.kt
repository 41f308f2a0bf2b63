/*
 * Immutable pairing of a numeric id with its display label.
 */
package com.nordafen.agent

data class SupPaperType(
    val id: Long,
    val label: String,
)
