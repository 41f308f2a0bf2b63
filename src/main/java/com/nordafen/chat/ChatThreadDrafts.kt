/*
 * Turns picked and camera files into drafts and keeps them in the snapshot map under CHAT_DRAFTS
 * until the send button hands them on. chatThreadPick, chatThreadPhotoTaken and
 * chatThreadVideoTaken prepare a file off the main thread and raise the busy flag meanwhile, then
 * append a draft; an IOException while picking or shrinking sets the error text instead.
 * chatThreadSetDrafts replaces the list and deletes the files of the drafts it drops.
 * chatThreadSendDrafts empties the list and hands each draft to onAction, and does nothing while
 * the flag is up. chatThreadListContent adds the drafts to the end of the thread's list, drawing
 * each one through a wrapper that runs DraftRow on the composer it is handed.
 */
package com.nordafen.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Attachments before they are sent: picked or taken files wait as drafts under the composer until
// the send button starts them.

/** The drafts are cached under the conversation's id; the agent has the one conversation. */
internal const val CHAT_DRAFTS = 0L

/**
 * Appends by writing a new list instead of changing the old one, so the map records a change; with
 * no drafts yet, this draft becomes the only one.
 */
private fun SnapshotStateMap<Long, List<ChatMsg>>.addDraft(draft: ChatMsg) {
    this[CHAT_DRAFTS] = this[CHAT_DRAFTS].orEmpty() + draft
}

/** A file picked from the phone (photo, video or document): a photo is shrunk, others copied. */
internal fun chatThreadPick(
    context: Context,
    tx: ChatTx,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    backend: ChatBackend,
    capture: MutableState<ChatMsg?>,
    cache: SnapshotStateMap<Long, List<ChatMsg>>,
    scope: CoroutineScope,
    uri: Uri?,
) {
    // A null uri means the picker was closed without a choice; neither the flag nor the error
    // changes.
    if (uri == null) return
    // Raised before the work starts, so a send tapped meanwhile waits; it is lowered in finally
    // whether or not the work succeeded.
    loading.value = true
    // A new pick clears the last attach error.
    error.value = ""
    scope.launch {
        try {
            val draft = withContext(Dispatchers.IO) {
                val picked = ChatMedia.picked(context, uri)
                // The type's prefix picks the kind: image/png gives image, video/mp4 gives video,
                // and application/pdf gives file.
                val kind = when {
                    picked.mime.startsWith("image/") -> "image"
                    picked.mime.startsWith("video/") -> "video"
                    else -> "file"
                }
                // Each helper's result is taken apart into the file, the name to show, and
                // seconds.
                val (file, name, seconds) = when (kind) {
                    "image" -> sendPickedShrinkImage(context, uri)
                    "video" -> sendPickedCopyVideo(context, uri, picked)
                    else -> sendPickedCopyFile(context, uri, picked)
                }
                // An image draft is typed image/jpeg whatever type it was picked as; the other
                // kinds keep the picked type.
                chatDraft(file, name, kind, if (kind == "image") "image/jpeg" else picked.mime, seconds)
            }
            // The draft is added on the caller's scope, after the IO block has finished.
            cache.addDraft(draft)
        } catch (e: IOException) {
            error.value = tx.failed
        } finally {
            loading.value = false
        }
    }
}

/** The camera's answer for a photo taken into the file held by capture: shrunk, it becomes a draft. */
internal fun chatThreadPhotoTaken(
    context: Context,
    messages: MutableState<List<ChatMsg>>,
    tx: ChatTx,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    backend: ChatBackend,
    capture: MutableState<ChatMsg?>,
    cache: SnapshotStateMap<Long, List<ChatMsg>>,
    scope: CoroutineScope,
    taken: Boolean,
) {
    // The target is the empty file startCamera made; with no capture held there is nothing to do.
    val target = File(capture.value?.file?.url ?: return)
    // Cleared first, so a second answer cannot reuse the same file.
    capture.value = null
    // A cancelled shot leaves no file behind.
    if (!taken) {
        target.delete()
        return
    }
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            val (file, name, seconds) = withContext(Dispatchers.IO) {
                // The shrunk copy becomes the draft, and the camera's full-size file is deleted
                // once it has been read.
                sendPickedShrinkImage(context, Uri.fromFile(target)).also { target.delete() }
            }
            cache.addDraft(chatDraft(file, name, "image", "image/jpeg", seconds))
        } catch (e: IOException) {
            error.value = tx.failed
        } finally {
            busy.value = false
        }
    }
}

/** The camera's answer for a video recorded into the file held by capture: it becomes a draft. */
internal fun chatThreadVideoTaken(
    context: Context,
    messages: MutableState<List<ChatMsg>>,
    tx: ChatTx,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    backend: ChatBackend,
    capture: MutableState<ChatMsg?>,
    cache: SnapshotStateMap<Long, List<ChatMsg>>,
    scope: CoroutineScope,
    taken: Boolean,
) {
    val target = File(capture.value?.file?.url ?: return)
    capture.value = null
    // A video with no bytes counts as not taken and is deleted.
    if (!taken || target.length() == 0L) {
        target.delete()
        return
    }
    busy.value = true
    error.value = ""
    scope.launch {
        // seconds is null when the video's length cannot be read.
        val seconds = withContext(Dispatchers.IO) { ChatMedia.videoSeconds(context, target) }
        // The recorded file itself becomes the draft, under a VID- name made from the current time
        // in milliseconds.
        cache.addDraft(chatDraft(target, "VID-${System.currentTimeMillis()}.mp4", "video", "video/mp4", seconds))
        busy.value = false
    }
}

/** The drafts become this list; the files of those dropped are deleted. */
internal fun chatThreadSetDrafts(
    context: Context,
    tx: ChatTx,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    backend: ChatBackend,
    capture: MutableState<ChatMsg?>,
    cache: SnapshotStateMap<Long, List<ChatMsg>>,
    scope: CoroutineScope,
    drafts: List<ChatMsg>,
) {
    // Drafts are compared by id, not as whole messages. With cached drafts 1, 2 and 3 and drafts 1
    // and 3 passed in, only draft 2's file is deleted, and the cache then holds 1 and 3.
    val kept = drafts.map { it.id }.toSet()
    cache[CHAT_DRAFTS].orEmpty().filter { it.id !in kept }.forEach { d -> d.file?.url?.let { File(it).delete() } }
    // An empty list removes the key instead of storing an empty list.
    if (drafts.isEmpty()) cache.remove(CHAT_DRAFTS) else cache[CHAT_DRAFTS] = drafts
    // Any change to the drafts clears the attach error.
    error.value = ""
}

/** The send button: every draft goes to the thread to be sent, unless a file is still being prepared. */
internal fun chatThreadSendDrafts(
    scope: CoroutineScope,
    backend: ChatBackend,
    onAction: (ChatAction) -> Unit,
    tx: ChatTx,
    messages: MutableState<List<ChatMsg>>,
    loading: MutableState<Boolean>,
    lastId: MutableLongState,
    capture: MutableState<ChatMsg?>,
    error: MutableState<String>,
    cache: SnapshotStateMap<Long, List<ChatMsg>>,
) {
    // While a file is being prepared the tap is ignored and the drafts stay where they are.
    if (loading.value) return
    // Taking the drafts out in one step empties the list, so a second tap has nothing left to send
    // again.
    val drafts = cache.remove(CHAT_DRAFTS).orEmpty()
    error.value = ""
    // Each draft is handed over in the order it was added.
    drafts.forEach { onAction(ChatAction(it)) }
}

/**
 * The end of the thread's list: the hello line of an empty thread, the drafts (one over the limits
 * says why), the preparing bar and the last attach error. A draft's remove button calls onAction
 * with its id.
 */
internal fun chatThreadListContent(
    items: List<ChatMsg>,
    enabled: Boolean,
    tx: ChatTx,
    onAction: (Long, String?) -> Unit,
    player: VoicePlayer,
    scope: CoroutineScope,
    context: Context,
    backend: ChatBackend,
    loaded: MutableState<Boolean>,
    hasOlder: MutableState<Boolean>,
    messages: MutableState<List<ChatMsg>>,
    readUpTo: MutableLongState,
    limits: MutableState<ChatLimits>,
    playProgress: MutableFloatState,
    error: MutableState<String>,
    cache: SnapshotStateMap<Long, List<ChatMsg>>,
    list: LazyListScope,
) {
    // The hello line shows only for a loaded thread with no messages and no drafts.
    if (chatThreadLoaded(loaded) && messages.value.isEmpty() && items.isEmpty()) {
        list.item(key = "hello") {
            Text(
                tx.sayHello,
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                textAlign = TextAlign.Center,
                color = ChatColors.Ink2,
            )
        }
    }
    // Keys are "draft" plus the id, which keeps them apart from the messages' own keys in the same
    // list.
    list.items(
        items.size,
        key = ChatThreadItemKey({ "draft${(it as ChatMsg).id}" }, items),
        contentType = ChatThreadItemContentType(ChatThreadNoContentType, items),
    ) { index ->
        val draft = items[index]
        // The flag that DraftRow passes, whether the draft was refused, is not needed to remove
        // the draft.
        val remove: (Long, Boolean) -> Unit = { id, _ -> onAction(id, null) }
        // Null means the draft is within the limits.
        val refusal = chatThreadRefusal(draft, limits.value, tx)
        val row = if (refusal == null) {
            ChatThreadDraftContent(
                Line.Msg(draft, true, true), true, draft.at, tx, onAction, player.playingId, playProgress.floatValue,
                player, {}, {}, remove, {}, {}, index, items.size,
            )
        } else {
            // A refused draft carries the reason as the pending error of a copy, keyed "draft"
            // plus the id, where chatThreadRefusedDraft reads it.
            ChatThreadRefusedDraftContent(
                Line.Msg(draft.copy(pending = ChatMsg.Pending("draft${draft.id}", error = refusal)), true, true),
                true, draft.at, tx, onAction, player.playingId, playProgress.floatValue,
                player, {}, {}, remove, {}, {}, index, items.size,
            )
        }
        // The row runs on the item's current composer; a changed value of 0 claims nothing about
        // its arguments having changed.
        row(currentComposer, 0)
    }
    // enabled is false while a file is being prepared; the bar then sits after the drafts.
    if (!enabled) {
        list.item(key = "preparing") {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                color = ChatColors.Maroon,
            )
        }
    }
    // The last attach error stays until a new file, a change to the drafts or a send clears it.
    if (error.value.isNotEmpty()) {
        list.item(key = "error") {
            Text(error.value, color = ChatColors.Red, modifier = Modifier.fillMaxWidth().padding(12.dp), textAlign = TextAlign.Center)
        }
    }
}

/** A draft ready to send. */
internal fun chatThreadDraft(
    msg: Line.Msg,
    mine: Boolean,
    timeMs: Long,
    tx: ChatTx,
    onReact: (Long, String?) -> Unit,
    playingId: Long?,
    progress: Float,
    player: VoicePlayer,
    onSelect: (Long) -> Unit,
    onCopy: (ChatMsg) -> Unit,
    onDelete: (Long, Boolean) -> Unit,
    onReply: (ChatMsg) -> Unit,
    onForward: (ChatMsg) -> Unit,
    index: Int,
    count: Int,
    composer: Composer,
    changed: Int,
): Unit = chatThreadInvoke(composer, changed) { DraftRow(msg.m, tx, null, onDelete) }

/** A draft the limits refuse, with the reason held in its pending error. */
internal fun chatThreadRefusedDraft(
    msg: Line.Msg,
    mine: Boolean,
    timeMs: Long,
    tx: ChatTx,
    onReact: (Long, String?) -> Unit,
    playingId: Long?,
    progress: Float,
    player: VoicePlayer,
    onSelect: (Long) -> Unit,
    onCopy: (ChatMsg) -> Unit,
    onDelete: (Long, Boolean) -> Unit,
    onReply: (ChatMsg) -> Unit,
    onForward: (ChatMsg) -> Unit,
    index: Int,
    count: Int,
    composer: Composer,
    changed: Int,
): Unit = chatThreadInvoke(composer, changed) { DraftRow(msg.m, tx, msg.m.pending?.error, onDelete) }

/** Runs composable content on the composer the wrapper was handed (how Compose calls a composable lambda). */
@Suppress("UNCHECKED_CAST")
private fun chatThreadInvoke(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, changed)

/**
 * One draft's row: its kind icon, name and size in a bubble on the end side, the refusal under
 * them when there is one, and a remove button.
 */
@Composable
private fun DraftRow(m: ChatMsg, tx: ChatTx, refusal: String?, onDelete: (Long, Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false the bubble can shrink to its text, while the weight keeps a long name
        // from pushing the remove button off the row.
        Column(
            Modifier.weight(1f, fill = false).clip(RoundedCornerShape(14.dp)).background(ChatColors.MaroonSoft)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon follows the message type through chatKindIcon; a type it does not know
                // gets the document icon.
                Icon(chatKindIcon(m.type), contentDescription = null, tint = ChatColors.Maroon)
                Spacer(Modifier.width(8.dp))
                Column {
                    // A long name is cut to one line with an ellipsis.
                    Text(
                        m.file?.shownName.orEmpty(), fontWeight = FontWeight.SemiBold, color = ChatColors.Ink,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(m.file?.sizeLabel.orEmpty(), style = MaterialTheme.typography.bodySmall, color = ChatColors.Ink2)
                }
            }
            if (refusal != null) {
                Text(refusal, style = MaterialTheme.typography.bodySmall, color = ChatColors.Red)
            }
        }
        // The second value tells whether the draft was refused.
        IconButton(onClick = { onDelete(m.id, refusal != null) }) {
            Icon(ChatIcons.close, contentDescription = tx.close, tint = ChatColors.Ink2)
        }
    }
}

/** The icon of a message kind: photo, video, voice note or document. */
internal fun chatKindIcon(kind: String) = when (kind) {
    "image" -> ChatIcons.image
    "video" -> ChatIcons.video
    "voice" -> ChatIcons.mic
    else -> ChatIcons.document
}
