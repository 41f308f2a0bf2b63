package com.nordafen.chat

// Why a chat call failed: offline, or a server answer with its status.
class ChatError(val offline: Boolean, message: String, val status: Int = 0) : Exception(message)
