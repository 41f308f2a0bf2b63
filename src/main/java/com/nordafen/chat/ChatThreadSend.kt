package com.nordafen.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loading, paging and sending of the thread.

/** Whether the thread has had its first page. */
internal fun chatThreadLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value

/**
 * Fetches what is new and marks it read. The first page replaces nothing and tells whether older
 * messages exist; later ones ask only for messages after the newest one received from others (the
 * agent's own sends may have overtaken others' messages, which must not be skipped). A silent
 * refresh keeps the last error shown while it runs; any failure is written to loadError.
 */
internal suspend fun chatThreadRefresh(
    backend: ChatBackend,
    onPage: (ChatPage) -> Unit,
    tx: ChatTx,
    messages: MutableState<List<ChatMsg>>,
    hasOlder: MutableState<Boolean>,
    readUpTo: MutableLongState,
    limits: MutableState<ChatLimits>,
    loaded: MutableState<Boolean>,
    loadError: MutableState<String>,
    silent: Boolean,
) {
    if (!silent) loadError.value = ""
    val first = !chatThreadLoaded(loaded)
    val after = if (first) null else messages.value.lastOrNull { it.pending == null && !it.mine }?.id
    val page = try {
        backend.load(after, null, true)
    } catch (e: ChatError) {
        loadError.value = if (e.offline) tx.offline else e.message?.takeIf { it.isNotBlank() } ?: tx.loadFailed
        return
    }
    messages.value = ChatParse.merge(messages.value, page.messages)
    if (first) hasOlder.value = page.hasOlder
    readUpTo.longValue = page.readUpTo
    limits.value = page.limits
    loaded.value = true
    loadError.value = ""
    onPage(page)
}

/** Fetches the page before the oldest message held and puts it in front. */
internal fun chatThreadLoadOlder(
    scope: CoroutineScope,
    messages: MutableState<List<ChatMsg>>,
    backend: ChatBackend,
    hasOlder: MutableState<Boolean>,
    tx: ChatTx,
    toast: MutableState<String?>,
) {
    val oldest = messages.value.firstOrNull { it.pending == null }?.id ?: return
    scope.launch {
        try {
            val page = backend.load(null, oldest, false)
            messages.value = ChatParse.merge(messages.value, page.messages)
            hasOlder.value = page.hasOlder
        } catch (e: ChatError) {
            toast.value = if (e.offline) tx.offline else tx.loadFailed
        }
    }
}

/** A local message of the agent's own, shown until the server's copy replaces it. */
internal fun chatLocal(type: String, body: String?, file: ChatFile?, key: String?): ChatMsg = ChatMsg(
    id = -System.nanoTime(),
    type = type,
    mine = true,
    system = null,
    senderName = null,
    senderUserId = null,
    senderHasPhoto = false,
    fromDa = true,
    body = body,
    deleted = false,
    preview = body ?: file?.name.orEmpty(),
    at = System.currentTimeMillis(),
    time = "",
    day = null,
    file = file,
    pending = key?.let { ChatMsg.Pending(it) },
)

/** A local file ready to send: its ChatFile url is the file's path. */
internal fun chatDraft(file: File, name: String, kind: String, mime: String, seconds: Int?): ChatMsg {
    val size = file.length()
    val sizeLabel = if (size >= 1024 * 1024) String.format(java.util.Locale.US, "%.1f MB", size / 1048576.0)
    else "${(size + 1023) / 1024} KB"
    val extension = name.substringAfterLast('.', "").lowercase()
    return chatLocal(
        kind, null,
        ChatFile(-System.nanoTime(), kind, name, extension, sizeLabel, extension.uppercase(), seconds,
            null, null, false, null, file.absolutePath, null, mime),
        null,
    )
}

/** Why the draft may not be sent under these limits, or null when it may. */
internal fun chatThreadRefusal(draft: ChatMsg, limits: ChatLimits, tx: ChatTx): String? {
    val file = draft.file ?: return null
    val size = File(file.url ?: return null).length()
    return when {
        size > limits.maxFileMb * 1024L * 1024L -> tx.tooBig(limits.maxFileMb)
        limits.extensions.isNotEmpty() && limits.extensions.none { it.equals(file.extension, ignoreCase = true) } -> tx.wrongType
        else -> null
    }
}

/** Replaces the local message with this key. */
private fun MutableState<List<ChatMsg>>.change(key: String, how: (ChatMsg) -> ChatMsg) {
    value = value.map { if (it.pending?.key == key) how(it) else it }
}

/** The local message with this key gives way to the server's copy (when one came back). */
private fun MutableState<List<ChatMsg>>.delivered(key: String, sent: ChatMsg?) {
    value = ChatParse.merge(value.filter { it.pending?.key != key }, listOfNotNull(sent))
}

/** A failed send: marked on its bubble, the reason told, and kept for a tap on it to resend. */
private fun chatThreadFailed(
    messages: MutableState<List<ChatMsg>>,
    toast: MutableState<String?>,
    retries: SnapshotStateMap<String, suspend () -> Unit>,
    tx: ChatTx,
    key: String,
    e: Exception,
    send: suspend () -> Unit,
) {
    messages.change(key) { it.copy(pending = it.pending?.copy(progress = null, error = tx.failed, label = null)) }
    toast.value = when {
        e is ChatError && e.offline -> tx.offline
        e is ChatError && !e.message.isNullOrBlank() -> e.message
        else -> tx.failed
    }
    retries[key] = send
}

/**
 * Sends the typed text under a key of its own, kept for its resends. Returns false when the text
 * is refused (empty or too long), so the box keeps it.
 */
internal fun chatThreadSendText(
    scope: CoroutineScope,
    backend: ChatBackend,
    tx: ChatTx,
    messages: MutableState<List<ChatMsg>>,
    limits: MutableState<ChatLimits>,
    toast: MutableState<String?>,
    retries: SnapshotStateMap<String, suspend () -> Unit>,
    text: String,
): Boolean {
    val body = text.trim()
    if (body.isEmpty()) return false
    if (body.length > limits.value.maxTextChars) {
        toast.value = tx.tooLong
        return false
    }
    val key = ChatParse.uploadId()
    messages.value = messages.value + chatLocal("text", body, null, key)
    lateinit var send: suspend () -> Unit
    send = {
        messages.change(key) { it.copy(pending = ChatMsg.Pending(key)) }
        try {
            messages.delivered(key, backend.send(body, key))
        } catch (e: ChatError) {
            chatThreadFailed(messages, toast, retries, tx, key, e, send)
        } catch (e: org.json.JSONException) {
            chatThreadFailed(messages, toast, retries, tx, key, e, send)
        }
    }
    scope.launch { send() }
    return true
}

/**
 * Sends a local file (photo, video, document or voice note) in pieces of the server's piece_bytes,
 * all under one upload id; the bubble shows the share sent. The last piece's answer may carry the
 * finished message; otherwise the next poll brings it.
 */
internal fun chatThreadSendFile(
    scope: CoroutineScope,
    backend: ChatBackend,
    tx: ChatTx,
    messages: MutableState<List<ChatMsg>>,
    limits: MutableState<ChatLimits>,
    toast: MutableState<String?>,
    retries: SnapshotStateMap<String, suspend () -> Unit>,
    draft: ChatMsg,
) {
    val local = draft.file ?: return
    chatThreadRefusal(draft, limits.value, tx)?.let {
        toast.value = it
        return
    }
    val file = File(local.url ?: return)
    val key = ChatParse.uploadId()
    messages.value = messages.value + draft.copy(pending = ChatMsg.Pending(key, 0f, null, tx.sending(0)))
    lateinit var send: suspend () -> Unit
    send = {
        messages.change(key) { it.copy(pending = ChatMsg.Pending(key, 0f, null, tx.sending(0))) }
        try {
            val upload = ChatParse.uploadId()
            val size = file.length()
            val pieceBytes = limits.value.pieceBytes.coerceAtLeast(1)
            // An empty file still goes as one empty piece.
            val count = maxOf(1, ((size + pieceBytes - 1) / pieceBytes).toInt())
            var answer = JSONObject()
            for (index in 0 until count) {
                val chunk = withContext(Dispatchers.IO) {
                    RandomAccessFile(file, "r").use { raf ->
                        val start = index.toLong() * pieceBytes
                        ByteArray(minOf(pieceBytes.toLong(), size - start).toInt()).also {
                            raf.seek(start)
                            raf.readFully(it)
                        }
                    }
                }
                val fields = linkedMapOf(
                    "upload_id" to upload,
                    "key" to key,
                    "index" to "$index",
                    "total" to "$count",
                    "kind" to local.kind,
                    "name" to local.name,
                    "mime" to local.mime,
                )
                local.duration?.let { fields["duration"] = "$it" }
                answer = backend.piece(fields, chunk, local.name)
                val percent = (index + 1) * 100 / count
                messages.change(key) { it.copy(pending = ChatMsg.Pending(key, percent / 100f, null, tx.sending(percent))) }
            }
            messages.delivered(key, answer.optJSONObject("message")?.let(ChatParse::message))
            retries.remove(key)
        } catch (e: ChatError) {
            chatThreadFailed(messages, toast, retries, tx, key, e, send)
        } catch (e: IOException) {
            chatThreadFailed(messages, toast, retries, tx, key, e, send)
        } catch (e: org.json.JSONException) {
            chatThreadFailed(messages, toast, retries, tx, key, e, send)
        }
    }
    scope.launch { send() }
}
