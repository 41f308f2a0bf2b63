package com.nordafen.chat

import android.content.Context
import android.net.Uri

import java.io.File

/** A picked file: copied under its picked name, with no duration. */
internal fun sendPickedCopyFile(context: Context, uri: Uri, picked: ChatMedia.Picked):
        Triple<File, String, Int?> =
    Triple(ChatMedia.copy(context, uri, picked.name), picked.name, null)
