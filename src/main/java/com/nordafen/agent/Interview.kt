package com.nordafen.agent

/**
 * The interview as the server set it: [date] is the Cairo day (yyyy-MM-dd), the labels are ready
 * to show, [startsAt] is epoch millis and [locationSentAt] is when the office location was sent.
 */
data class Interview(
    val date: String,
    val dateLabel: String,
    val dayName: String,
    val windowLabel: String,
    val startsAt: Long?,
    val office: Office?,
    val locationSentAt: Long?,
)
