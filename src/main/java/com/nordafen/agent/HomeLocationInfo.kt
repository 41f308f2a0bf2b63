/*
 * Immutable record of home-location flags with sentAt and remindAt strings; only sentAt may be
 * null.
 */
package com.nordafen.agent

data class HomeLocationInfo(
    val needed: Boolean,
    val sent: Boolean,
    val sentAt: String?,
    val later: Boolean,
    val remindAt: String,
)
