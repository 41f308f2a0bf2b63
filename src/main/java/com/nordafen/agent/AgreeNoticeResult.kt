package com.nordafen.agent

import androidx.compose.runtime.MutableState

/** Sends the agent's agreement to the monitoring notice. */
class AgreeNoticeResult(
    private val token: String,
    private val arabic: MutableState<Boolean>,
) {
    /**
     * The language is read on each call, so a switch made after construction still applies.
     */
    suspend fun invoke(): Answer = Api.monitoringNotice(token, agentAppArabic(arabic))
}
