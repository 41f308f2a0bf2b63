/*
 * Binds today, maxDays and both text states to setTo, so a date picker can pass only the chosen
 * date.
 */
package com.nordafen.agent

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class ToDateCallback(
    private val today: LocalDate,
    private val maxDays: Int,
    private val fromState: MutableState<String>,
    private val toState: MutableState<String>
) : (LocalDate) -> Unit {
    override fun invoke(d: LocalDate) = setTo(today, maxDays, fromState, toState, d)
}
