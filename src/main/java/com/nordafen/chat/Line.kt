/*
 * Sealed row types for a rendered thread, each with a key; a message uses its pending key when
 * present, else its id.
 */
package com.nordafen.chat

/** One line of the rendered thread, separators included. */
internal sealed class Line {
    abstract val key: String
    data object Older : Line() {
        override val key: String = "older"
    }
    data class Day(val label: String, override val key: String) : Line()
    data class Msg(val m: ChatMsg, val firstOfRun: Boolean, val lastOfRun: Boolean) : Line() {
        override val key: String get() = m.pending?.key ?: "m${m.id}"
    }
}
