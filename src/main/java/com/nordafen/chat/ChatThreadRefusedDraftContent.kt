package com.nordafen.chat

import androidx.compose.runtime.Composer

/**
 * Same fields and argument order as ChatThreadDraftContent, but forwards to
 * chatThreadRefusedDraft. A parameter added to either target must also be added to this field
 * list.
 */
internal class ChatThreadRefusedDraftContent(
    private val msg: Line.Msg,
    private val mine: Boolean,
    private val timeMs: Long,
    private val tx: ChatTx,
    private val onReact: (Long, String?) -> Unit,
    private val playingId: Long?,
    private val progress: Float,
    private val player: VoicePlayer,
    private val onSelect: (Long) -> Unit,
    private val onCopy: (ChatMsg) -> Unit,
    private val onDelete: (Long, Boolean) -> Unit,
    private val onReply: (ChatMsg) -> Unit,
    private val onForward: (ChatMsg) -> Unit,
    private val index: Int,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit = chatThreadRefusedDraft(msg, mine, timeMs, tx, onReact, playingId, progress, player, onSelect, onCopy, onDelete, onReply, onForward, index, count, composer, changed)
}
