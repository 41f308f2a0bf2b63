/*
 * Immutable section of titled tiles, with optional help text and a locked flag.
 */
package com.nordafen.agent

data class NumberSection(val key: String, val title: String, val help: String?, val locked: Boolean, val tiles: List<NumberTile>)
