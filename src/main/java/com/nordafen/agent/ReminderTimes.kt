/*
 * Holds three reminder times as plain strings, kept exactly as given.
 */
package com.nordafen.agent

data class ReminderTimes(
    val missingAt: String,
    val eveningAt: String,
    val morningAt: String,
)
