/*
 * Gathers the Material icons the chat thread draws into one object, so its screens refer to each
 * icon by role (camera, attach, play, close and so on) instead of importing it themselves.
 */
package com.nordafen.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam

// The chat thread's icons.
object ChatIcons {
    val camera = Icons.Filled.PhotoCamera
    val image = Icons.Filled.Image
    val video = Icons.Filled.Videocam
    val document = Icons.Filled.Description
    val attach = Icons.Filled.AttachFile
    /**
     * Also the voice-note icon in chatKindIcon and the icon of the hold-to-record button.
     */
    val mic = Icons.Filled.Mic
    val play = Icons.Filled.PlayArrow
    val stop = Icons.Filled.Stop
    val download = Icons.Filled.Download
    /**
     * Also serves as a draft row's remove button.
     */
    val close = Icons.Filled.Close
    // Mirrored in right-to-left layouts.
    val back = Icons.AutoMirrored.Filled.ArrowBack
}
