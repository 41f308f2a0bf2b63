package com.nordafen.chat

/**
 * What the server allows in the thread; each default is used when the server's limits object
 * leaves it out. An empty extensions list allows every file type.
 */
data class ChatLimits(
    val maxFileMb: Int = 50,
    val maxVoiceSeconds: Int = 300,
    val maxTextChars: Int = 4000,
    val pieceBytes: Int = 2 * 1024 * 1024,
    val extensions: List<String> = emptyList(),
)
