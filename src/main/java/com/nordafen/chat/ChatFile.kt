/*
 * Describes one chat attachment; nullable fields hold details that may be absent.
 */
package com.nordafen.chat

/**
 * Equality and copy cover only constructor fields; shownName is recomputed through ChatParse.ltr
 * on every read.
 */
data class ChatFile(
    val id: Long,
    val kind: String,
    val name: String,
    val extension: String,
    val sizeLabel: String,
    val typeLabel: String,
    val duration: Int?,
    val width: Int?,
    val height: Int?,
    val removed: Boolean,
    val removedText: String?,
    val url: String?,
    val thumbUrl: String?,
    val mime: String
) {
    // Name wrapped for left-to-right display.
    val shownName: String get() = ChatParse.ltr(name)
}
