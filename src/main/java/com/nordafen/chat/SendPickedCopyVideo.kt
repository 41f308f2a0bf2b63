package com.nordafen.chat

import android.content.Context
import android.net.Uri

import java.io.File

/** A picked video: copied under its picked name, with its length in seconds. */
internal fun sendPickedCopyVideo(context: Context, uri: Uri, picked: ChatMedia.Picked):
        Triple<File, String, Int?> {
    val copied = ChatMedia.copy(context, uri, picked.name)
    // The length is measured on the local copy, not on the picked uri.
    return Triple(copied, picked.name, ChatMedia.videoSeconds(context, copied))
}
