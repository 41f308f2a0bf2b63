package com.nordafen.agent

/**
 * Decides when the name can be sent: at least 3 characters once surrounding
 * whitespace is trimmed.
 */
object NameFixRules {
    /**
     * Trimming first means "  ab  " counts as 2 characters, so it is not ready.
     */
    fun ready(name: String): Boolean = name.trim().length >= 3
}
