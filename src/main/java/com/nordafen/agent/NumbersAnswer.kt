/*
 * Builds the numbers answer from one or two parts. A single part serves as both ends.
 */
package com.nordafen.agent

internal suspend fun numbersAnswer(token: String, parts: List<String>, arabic: Boolean): Answer {
    val fromNumber = parts[0]
    val toNumber = if (parts.size < 2) fromNumber else parts[1]
    return Api.numbers(token, fromNumber, toNumber, arabic)
}
