/*
 * Wraps the white send icon, whose content description is tx.send, in a class.
 */
package com.nordafen.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ChatThreadSendIcon(private val tx: ChatTx) {
    /**
     * Calling an instance draws the icon.
     */
    @Composable
    operator fun invoke() = Icon(
        Icons.AutoMirrored.Filled.Send, tx.send, tint = Color.White
    )
}
