/*
 * Immutable tile carrying a key, display label, value text and a now flag.
 */
package com.nordafen.agent

data class NumberTile(val key: String, val label: String, val value: String, val now: Boolean)
