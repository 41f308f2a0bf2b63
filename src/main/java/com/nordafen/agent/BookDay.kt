/*
 * Immutable day entry holding its own ordered time windows.
 */
package com.nordafen.agent

data class BookDay(
    val date: String,
    val dateLabel: String,
    val dayName: String,
    val windows: List<BookWindow>,
)
