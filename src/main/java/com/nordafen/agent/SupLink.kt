/*
 * Immutable link data: title, optional help, URL, share text, and labels.
 */
package com.nordafen.agent

data class SupLink(
    val title: String,
    val help: String?,
    val url: String?,
    val shareText: String?,
    val labels: Map<String, String>,
)
