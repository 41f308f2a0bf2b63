/*
 * Immutable state string with display texts; help, waitText, forgot and contact may be null.
 */
package com.nordafen.agent

data class SupPin(
    val state: String,
    val title: String,
    val help: String?,
    val label: String,
    val confirm: String,
    val send: String,
    val waitText: String?,
    val forgot: String?,
    val contact: String?,
)
