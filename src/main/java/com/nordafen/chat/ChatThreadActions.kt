package com.nordafen.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The actions of one message in the thread, and what the thread's parts hand each other.

/** What fetch gives a bubble for its attachment: the picture, once it has arrived. */
class ChatFetchedImage(val image: ImageBitmap?)

/** A request to the thread: send this draft (a local file waiting in the drafts). */
class ChatAction(val draft: ChatMsg)

/** The attachment's bytes in a local file: the file itself for a local message, else a cached copy. */
internal suspend fun chatThreadLocalFile(context: Context, backend: ChatBackend, file: ChatFile): File {
    val url = file.url ?: throw IOException("no url")
    if (url.startsWith("/")) return File(url)
    val dir = File(context.cacheDir, "chat/files").apply { mkdirs() }
    val local = File(dir, "${file.id}.${file.extension.ifEmpty { "bin" }}")
    if (local.length() > 0) return local
    val bytes = backend.bytes(url)
    withContext(Dispatchers.IO) { local.writeBytes(bytes) }
    return local
}

/** Why a fetch failed, for the toast. */
private fun ChatError.shown(tx: ChatTx): String = if (offline) tx.offline else message?.takeIf { it.isNotBlank() } ?: tx.loadFailed

/** Opens a message's attachment in the viewer. */
internal class MsgViewerAction(private val viewer: MutableState<Line.Msg?>) : (Line.Msg) -> Unit {
    override fun invoke(msg: Line.Msg) {
        viewer.value = msg
    }
}

/** Tapping an attachment the server removed says so. */
internal class MsgDeleteAction(
    private val scope: CoroutineScope,
    private val tx: ChatTx,
    private val context: Context,
    private val backend: ChatBackend,
    private val toast: MutableState<String?>,
) : (ChatMsg) -> Unit {
    override fun invoke(m: ChatMsg) {
        toast.value = m.file?.removedText ?: tx.deleted
    }
}

/**
 * Opens the attachment in another app on the phone, through ChatFileProvider
 * (authority <package>.chatfiles). A failed open can be tapped again.
 */
internal class MsgOpenAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val backend: ChatBackend,
    private val tx: ChatTx,
    private val toast: MutableState<String?>,
) : (ChatMsg) -> Unit {
    override fun invoke(m: ChatMsg) {
        val file = m.file ?: return
        toast.value = tx.opening
        scope.launch {
            try {
                val local = chatThreadLocalFile(context, backend, file)
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.chatfiles", local)
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, file.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                toast.value = null
            } catch (e: ChatError) {
                toast.value = e.shown(tx)
            } catch (e: ActivityNotFoundException) {
                toast.value = tx.noApp
            } catch (e: IOException) {
                toast.value = tx.loadFailed
            }
        }
    }
}

/** Saves the attachment under Downloads. */
internal fun chatThreadSave(
    scope: CoroutineScope,
    context: Context,
    backend: ChatBackend,
    tx: ChatTx,
    toast: MutableState<String?>,
    m: ChatMsg,
) {
    val file = m.file ?: return
    scope.launch {
        try {
            val local = chatThreadLocalFile(context, backend, file)
            withContext(Dispatchers.IO) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                        put(MediaStore.Downloads.MIME_TYPE, file.mime)
                    }
                    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("no downloads")
                    context.contentResolver.openOutputStream(uri)?.use { out -> local.inputStream().use { it.copyTo(out) } }
                } else {
                    // Before Android 10 the app's own Downloads folder needs no permission.
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw IOException("no downloads")
                    local.copyTo(File(dir, file.name), overwrite = true)
                }
            }
            toast.value = tx.downloaded
        } catch (e: ChatError) {
            toast.value = e.shown(tx)
        } catch (e: IOException) {
            toast.value = tx.loadFailed
        }
    }
}

/** Plays a voice note, fetched first when it is the server's; tapping the playing one stops it. */
internal class VoicePlayAction(
    private val player: VoicePlayer,
    private val scope: CoroutineScope,
    private val playing: MutableState<Long?>,
    private val context: Context,
    private val backend: ChatBackend,
    private val tx: ChatTx,
    private val toast: MutableState<String?>,
) : (ChatMsg) -> Unit {
    override fun invoke(m: ChatMsg) {
        if (playing.value == m.id) {
            player.stop()
            playing.value = null
            return
        }
        val file = m.file ?: return
        scope.launch {
            try {
                val local = chatThreadLocalFile(context, backend, file)
                playing.value = if (player.play(m.id, local) { playing.value = null }) m.id else null
                if (playing.value == null) toast.value = tx.loadFailed
            } catch (e: ChatError) {
                toast.value = e.shown(tx)
            } catch (e: IOException) {
                toast.value = tx.loadFailed
            }
        }
    }
}

/** Sends a failed message again, under the key it first had. */
internal class ResendAction(
    private val retries: SnapshotStateMap<String, suspend () -> Unit>,
    private val scope: CoroutineScope,
) : (ChatMsg) -> Unit {
    override fun invoke(m: ChatMsg) {
        val send = retries.remove(m.pending?.key ?: return) ?: return
        scope.launch { send() }
    }
}
