package com.nordafen.agent

/**
 * A notice reporting what was found, listing the missing items and an
 * optional button label.
 */
data class PapersNotice(
    val title: String,
    val body: String,
    val missing: List<String>,
    val button: String?,   // label for the button, null = none
)
