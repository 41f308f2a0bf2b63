package com.nordafen.agent

import androidx.compose.runtime.MutableState

/** Sends the agent's answer to the work-day prompt. */
class AnswerWorkResult(
    private val token: String,
    private val answer: String,
    private val arabic: MutableState<Boolean>,
) {
    /**
     * The language is read on each call, so a switch made after construction still applies.
     */
    suspend fun invoke(): Answer = Api.workDay(token, answer, agentAppArabic(arabic))
}
