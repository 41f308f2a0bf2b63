package com.nordafen.chat

import android.content.Context
import android.net.Uri

import java.io.File

/** A picked image: shrunk to a JPEG under a timestamped name, with no duration. */
internal fun sendPickedShrinkImage(context: Context, uri: Uri):
        Triple<File, String, Int?> =
    Triple(ChatMedia.shrinkImage(context, uri), "IMG-${System.currentTimeMillis()}.jpg", null)
