package com.nordafen.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/** The thread's local files: picked media copied or shrunk, and new recordings, under cache/chat. */
object ChatMedia {
    // A photo's longer side after shrinking, and its JPEG quality.
    private const val MAX_SIDE = 1600
    private const val QUALITY = 80

    /** A picked uri: the name it was picked under and its type. */
    data class Picked(val name: String, val mime: String)

    /** The picked uri's display name (a timestamped one when the provider gives none) and type. */
    fun picked(context: Context, uri: Uri): Picked {
        val name = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        } ?: uri.lastPathSegment?.substringAfterLast('/')
        return Picked(
            name?.takeIf { it.isNotBlank() } ?: "file-${System.currentTimeMillis()}",
            // A file uri has no provider type; its extension gives one.
            context.contentResolver.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name?.substringAfterLast('.', "")?.lowercase())
                ?: "application/octet-stream",
        )
    }

    /** A new empty file with this extension in the chat folder. */
    fun newFile(context: Context, extension: String): File {
        val dir = File(context.cacheDir, "chat").apply { mkdirs() }
        return File(dir, "chat-${System.nanoTime()}.$extension").apply { createNewFile() }
    }

    /** Copies the uri's bytes into a new file that keeps the extension of name. */
    fun copy(context: Context, uri: Uri, name: String): File {
        val out = newFile(context, name.substringAfterLast('.', "bin"))
        context.contentResolver.openInputStream(uri).use { input ->
            out.outputStream().use { output -> input?.copyTo(output) }
        }
        return out
    }

    /** A video's length in whole seconds, or null when it cannot be read. */
    fun videoSeconds(context: Context, file: File): Int? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.fromFile(file))
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { (it / 1000).toInt() }
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

    /** The picked photo as a JPEG whose longer side is at most MAX_SIDE pixels. */
    fun shrinkImage(context: Context, uri: Uri): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Decoding at a power-of-two sample keeps memory low; the exact size is set after.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw java.io.IOException("not an image")
        val side = maxOf(decoded.width, decoded.height)
        val bitmap = if (side > MAX_SIDE) {
            Bitmap.createScaledBitmap(decoded, decoded.width * MAX_SIDE / side, decoded.height * MAX_SIDE / side, true)
        } else decoded
        val out = newFile(context, "jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return out
    }
}
