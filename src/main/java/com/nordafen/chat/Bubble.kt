package com.nordafen.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The label of the thread's "older messages" button. */
@Composable
internal fun OlderButtonLabel(tx: ChatTx) {
    Text(tx.older, color = ChatColors.Maroon, fontWeight = FontWeight.SemiBold)
}

/** m:ss of a length in seconds. */
internal fun chatClock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * One message: system lines centred, the agent's own at the end side, others at the start side
 * with the sender's name on the first of a run. A photo shows through fetch and opens the viewer;
 * a video or file opens in another app (its download icon opens the viewer); a voice note plays in
 * place. The agent's own show sent or read; a pending one its progress, or its failure with a tap
 * to resend.
 */
@Composable
internal fun Bubble(
    msg: Line.Msg,
    showName: Boolean,
    readUpTo: Long,
    tx: ChatTx,
    fetch: (String, Long?) -> ChatFetchedImage,
    playingId: Long?,
    playProgress: Float,
    player: VoicePlayer,
    onOpenViewer: (Line.Msg) -> Unit,
    onDelete: (ChatMsg) -> Unit,
    onOpen: (ChatMsg) -> Unit,
    onPlayVoice: (ChatMsg) -> Unit,
    onResend: (ChatMsg) -> Unit,
) {
    val m = msg.m
    if (m.isSystem) {
        Text(
            m.system ?: m.body.orEmpty(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = ChatColors.Ink2,
            textAlign = TextAlign.Center,
        )
        return
    }
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = if (msg.firstOfRun) 6.dp else 1.dp, bottom = 1.dp),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 300.dp).clip(shape)
                .background(if (m.mine) ChatColors.MaroonSoft else ChatColors.Card)
                .then(if (m.pending?.error != null) Modifier.clickable { onResend(m) } else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            if (showName && !m.mine && msg.firstOfRun && m.senderName != null) {
                Text(
                    if (m.fromDa) "${m.senderName} · ${tx.daTag}" else m.senderName,
                    style = MaterialTheme.typography.labelMedium,
                    color = ChatColors.Orange,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            val file = m.file
            when {
                m.deleted -> Text(tx.deleted, fontStyle = FontStyle.Italic, color = ChatColors.Ink2)
                file != null && file.removed -> Text(
                    file.removedText ?: tx.deleted,
                    modifier = Modifier.clickable { onDelete(m) },
                    fontStyle = FontStyle.Italic,
                    color = ChatColors.Ink2,
                )
                file != null && file.kind == "image" -> {
                    val image = (file.thumbUrl ?: file.url)?.let { fetch(it, file.id).image }
                    Box(
                        modifier = Modifier.size(220.dp, 160.dp).clip(RoundedCornerShape(10.dp))
                            .background(ChatColors.Raised).clickable { onOpenViewer(msg) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (image != null) {
                            Image(image, contentDescription = tx.photo, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        } else {
                            Icon(ChatIcons.image, contentDescription = tx.photo, tint = ChatColors.Ink2)
                        }
                    }
                }
                file != null && file.kind == "voice" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    val playing = playingId == m.id
                    IconButton(onClick = { onPlayVoice(m) }) {
                        Icon(
                            if (playing) ChatIcons.stop else ChatIcons.play,
                            contentDescription = tx.voiceNote,
                            tint = ChatColors.Maroon,
                        )
                    }
                    LinearProgressIndicator(
                        progress = { if (playing) playProgress else 0f },
                        modifier = Modifier.width(120.dp),
                        color = ChatColors.Maroon,
                        trackColor = ChatColors.Line,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        chatClock(if (playing) player.position() else file.duration ?: 0),
                        style = MaterialTheme.typography.bodySmall,
                        color = ChatColors.Ink2,
                    )
                }
                file != null -> Row(
                    modifier = Modifier.heightIn(min = 48.dp).clickable { onOpen(m) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(chatKindIcon(file.kind), contentDescription = if (file.kind == "video") tx.video else null, tint = ChatColors.Maroon)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f, fill = false)) {
                        Text(file.shownName, color = ChatColors.Ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(
                            listOf(file.sizeLabel, file.typeLabel).filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                            color = ChatColors.Ink2,
                        )
                    }
                    IconButton(onClick = { onOpenViewer(msg) }) {
                        Icon(ChatIcons.download, contentDescription = tx.download, tint = ChatColors.Maroon)
                    }
                }
            }
            if (!m.deleted && !m.body.isNullOrEmpty()) {
                Text(ChatParse.display(m.body), color = ChatColors.Ink)
            }
            val pending = m.pending
            Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                val state = when {
                    pending?.error != null -> pending.error
                    pending != null -> pending.label.orEmpty()
                    !m.mine -> ""
                    m.id <= readUpTo -> tx.read
                    else -> tx.sent
                }
                val line = listOf(m.time, state).filter { it.isNotBlank() }.joinToString(" · ")
                Text(
                    line,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (pending?.error != null) ChatColors.Red else ChatColors.Ink2,
                )
            }
            pending?.progress?.let {
                LinearProgressIndicator(progress = { it }, modifier = Modifier.width(120.dp).align(Alignment.End), color = ChatColors.Maroon)
            }
        }
    }
}
