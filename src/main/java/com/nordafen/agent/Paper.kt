package com.nordafen.agent

/**
 * One paper of the checklist. Only [needsUpload] decides whether it is asked for; [types] are
 * the photo kinds that count for it, and [note] says how many of them are enough.
 */
data class Paper(
    val key: String,
    val label: String,
    val required: Boolean,
    val status: String,
    val statusLabel: String,
    val reason: String?,
    val needsUpload: Boolean,
    val types: List<PaperType>,
    val note: String?,
)
