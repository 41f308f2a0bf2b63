/*
 * Holds one titled group of supervisor rows with its optional texts.
 */
package com.nordafen.agent

data class SupSection(
    val key: String,
    val title: String,
    val help: String?,
    val empty: String?,
    val total: String?,
    val note: String?,
    val rows: List<SupRow>,
)
