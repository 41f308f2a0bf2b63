package com.nordafen.agent

/** A note with a title, text and an optional [hub]. */
data class Note(val title: String, val text: String, val hub: Hub? = null)
