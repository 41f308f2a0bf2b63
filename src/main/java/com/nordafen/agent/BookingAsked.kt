/*
 * Immutable holder of five strings, compared and copied by value.
 */
package com.nordafen.agent

data class BookingAsked(
    val dateLabel: String,
    val dayName: String,
    val windowLabel: String,
    val stateLabel: String,
    val text: String,
)
