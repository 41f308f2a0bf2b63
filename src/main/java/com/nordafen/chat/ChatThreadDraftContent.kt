package com.nordafen.chat

import androidx.compose.runtime.Composer

/** A draft ready to send. */
internal class ChatThreadDraftContent(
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
    /**
     * Compose calls this with its composer and changed flags. Both go last, after the captured
     * values, in the order chatThreadDraft declares, so the fields must stay in step with
     * it.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit = chatThreadDraft(msg, mine, timeMs, tx, onReact, playingId, progress, player, onSelect, onCopy, onDelete, onReply, onForward, index, count, composer, changed)
}
