/*
 * Immutable window entry; compared by value as a data class.
 */
package com.nordafen.agent

data class BookWindow(val key: String, val label: String, val full: Boolean)
