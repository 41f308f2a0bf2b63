/*
 * Renders one row of a chat thread's lazy list by index, picking what to draw from the kind of
 * Line at that position. A Line.Older row shows a button that loads earlier messages, a Line.Day
 * row shows a rounded date label, and a Line.Msg row shows a Bubble. The thread's shared state
 * holders (messages, playback, toast, viewer, retries) are handed to remembered action objects, so
 * those actions can update the thread without this class holding the values itself.
 */
package com.nordafen.chat

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/** Content of one row in the chat thread's lazy list. */
internal class ChatThreadItemContent(
    private val items: List<Line>,
    private val showNames: Boolean,
    private val tx: ChatTx,
    private val fetch: (url: String, fileId: Long?) -> ChatFetchedImage,
    private val player: VoicePlayer,
    private val coroutineScope : CoroutineScope,
    private val context : Context,
    private val backend : ChatBackend,
    private val messages :  MutableState<List<ChatMsg>>,
    private val hasOlder :  MutableState<Boolean>,
    private val toast :  MutableState<String?>,
    private val readUpTo :  MutableLongState,
    private val playing :  MutableState<Long?>,
    private val playProgress :  MutableFloatState,
    private val viewer :  MutableState<Line.Msg?>,
    private val retries: SnapshotStateMap<String, suspend () -> Unit>
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index comes from the lazy list and must lie within items, or the list lookup throws.
        val item = this.items[index]
        when (item) {
            is Line.Older -> {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                ) {
                    TextButton (
                        onClick = remember(messages, coroutineScope, backend, hasOlder, tx) {
                            ChatThreadLoadOlderAction(coroutineScope,messages,backend,hasOlder,tx,toast)
                        }
                    ){
                        OlderButtonLabel(tx)
                    }
                }
            }
            is Line.Day -> {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                ) {
                    Text(
                        text = item.label,
                        style = MaterialTheme.typography.labelMedium,
                        color = ChatColors.Ink2,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(
                            ChatColors.Raised)
                        .padding(horizontal = 12.dp, vertical = 3.dp)
                    )
                }
            }
            is Line.Msg -> {
                // Reading readUpTo.longValue, playing.value and playProgress.floatValue during
                // composition subscribes this row to those states, so a change to any of them
                // recomposes the Bubble with the new values.
                Bubble(
                    msg = item,
                    showName = showNames,
                    readUpTo = readUpTo.longValue,
                    tx = tx,
                    fetch = fetch,
                    playingId = playing.value,
                    playProgress = playProgress.floatValue,
                    player = player,
                    onOpenViewer = remember {
                        MsgViewerAction(viewer)
                    },
                    onDelete = remember(coroutineScope, tx, context, backend) {
                        MsgDeleteAction(coroutineScope,tx,context,backend,toast)
                    },
                    onOpen = remember(coroutineScope, context, backend, tx) {
                        MsgOpenAction(coroutineScope,context,backend,tx,toast)
                    },
                    onPlayVoice = remember(player, coroutineScope, context, backend, tx) {
                        VoicePlayAction(player,coroutineScope,playing,context,backend,tx,toast)
                    },
                    onResend = remember(coroutineScope) { ResendAction(retries,coroutineScope) }
                )
            }
        }
    }
}
