package com.nordafen.agent

/**
 * Work-hours monitoring as the server set it: [start] and [end] are "HH:mm" in Cairo time and
 * [days] are JS getDay() numbers (0 = Sunday … 6 = Saturday), as in WorkCheck.
 */
data class MonitoringInfo(
    val on: Boolean,
    val noticePending: Boolean,
    val start: String,
    val end: String,
    val intervalMinutes: Int,
    val days: List<Int>,
)
